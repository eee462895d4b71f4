package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleTime
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData
import com.brabefen.luna.ui.settings.common.ViewAttributes
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The access schedule of one user on a window actuator system: its three rows (always, temporary,
 * recurring) with the chosen one marked, the edits of the temporary and recurring schedules, and
 * saving the chosen schedule as the user's access to the system.
 */
@HiltViewModel(assistedFactory = WindowAccessScheduleViewModelFactory::class)
class WindowAccessScheduleViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("systemId") private val systemId: String,
    private val systemRepository: WindowActuatorSystemRepository,
) : ViewModel(),
    IRecyclerDataObservable<WindowAccessScheduleViewModel.WindowAccessScheduleCoreData>,
    UserActionObserver {

    /** What the screen shows: who, on which system, the rows, and whether the schedule can be saved. */
    data class WindowAccessScheduleCoreData(
        val currentUser: User,
        val profileUser: User,
        val windowSystem: WindowActuatorSystem,
        val state: ViewState,
        override val list: List<ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>>
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>>

    data class ViewState(val isSaveEnabled: Boolean)

    private val mutableCoreData = MutableLiveData<WindowAccessScheduleCoreData>()
    val coreDataObservable: LiveData<WindowAccessScheduleCoreData> get() = mutableCoreData

    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    private var system: WindowActuatorSystem? = null
    private var profileUser: User? = null
    private var resolvedTimeZone: DateTimeZone = DateTimeZone.getDefault()

    private var originalSchedule: WindowAccessSchedule = WindowAccessSchedule.Always
    private var selected = WindowAccessScheduleItemIdentifier.ALWAYS
    private var temporary: WindowAccessSchedule.Temporary? = null
    private var recurring: WindowAccessSchedule.Recurring? = null

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val loaded = when (val result = systemRepository.getSystemFromApiAndUpdate(systemId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> systemRepository.getSystemFromDb(systemId)
                ?: return postInitializationError(result.error)
        }
        val user = loaded.allUsers.firstOrNull { it.userID == userId }
            ?: return postInitializationError(IllegalStateException("User $userId is not on window system $systemId"))
        system = loaded
        profileUser = user
        resolvedTimeZone = loaded.timezone
        val rule = loaded.getRulesForUser(user).firstOrNull()
        originalSchedule = when (rule?.type) {
            Rule.Type.TEMPORARY -> WindowAccessSchedule.Temporary(rule, resolvedTimeZone)
            Rule.Type.RECURRING -> WindowAccessSchedule.Recurring(rule, resolvedTimeZone)
            else -> WindowAccessSchedule.Always
        }
        selected = identifierOf(originalSchedule)
        // The kinds the user does not have start from a window beginning at the next full hour:
        // one day long for a temporary schedule, eight hours on every day for a recurring one.
        val start = DateTime.now(resolvedTimeZone).withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0).plusHours(1)
        temporary = originalSchedule as? WindowAccessSchedule.Temporary
            ?: WindowAccessSchedule.Temporary(Rule.create(start, start.plusDays(1), resolvedTimeZone), resolvedTimeZone)
        recurring = originalSchedule as? WindowAccessSchedule.Recurring
            ?: WindowAccessSchedule.Recurring(
                Rule.create(start, start.plusHours(8), DayOfWeek.values().toSet(), resolvedTimeZone), resolvedTimeZone
            )
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    private fun identifierOf(schedule: WindowAccessSchedule) = when (schedule) {
        WindowAccessSchedule.Always -> WindowAccessScheduleItemIdentifier.ALWAYS
        is WindowAccessSchedule.Temporary -> WindowAccessScheduleItemIdentifier.TEMPORARY
        is WindowAccessSchedule.Recurring -> WindowAccessScheduleItemIdentifier.RECURRING
    }

    private fun selectedSchedule(): WindowAccessSchedule = when (selected) {
        WindowAccessScheduleItemIdentifier.ALWAYS -> WindowAccessSchedule.Always
        WindowAccessScheduleItemIdentifier.TEMPORARY -> temporary ?: WindowAccessSchedule.Always
        WindowAccessScheduleItemIdentifier.RECURRING -> recurring ?: WindowAccessSchedule.Always
    }

    private fun ruleOf(schedule: WindowAccessSchedule): Rule? = when (schedule) {
        WindowAccessSchedule.Always -> null
        is WindowAccessSchedule.Temporary -> schedule.rule
        is WindowAccessSchedule.Recurring -> schedule.rule
    }

    /** A user sees their own schedule but cannot change it. */
    private fun isOwnSchedule(): Boolean = User.currentUser()?.userID == userId

    private fun hasChanged(): Boolean {
        val current = selectedSchedule()
        return identifierOf(current) != identifierOf(originalSchedule) ||
            !Rule.rulesEqual(ruleOf(current), ruleOf(originalSchedule), true)
    }

    /** A schedule's window must end after it starts. */
    private fun isValid(): Boolean = ruleOf(selectedSchedule())?.let { it.endTime.isAfter(it.startTime) } ?: true

    private fun rows(): List<ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>> {
        val enabled = !isOwnSchedule()
        fun row(id: WindowAccessScheduleItemIdentifier, schedule: WindowAccessSchedule, viewType: Int) =
            ListItemModel(id, WindowAccessScheduleListItemData(schedule, ViewAttributes(selected == id, enabled)), viewType)
        return listOfNotNull(
            row(WindowAccessScheduleItemIdentifier.ALWAYS, WindowAccessSchedule.Always, 1),
            temporary?.let { row(WindowAccessScheduleItemIdentifier.TEMPORARY, it, 2) },
            recurring?.let { row(WindowAccessScheduleItemIdentifier.RECURRING, it, 3) }
        )
    }

    private fun publish() {
        val windowSystem = system ?: return
        val user = profileUser ?: return
        mutableCoreData.value = WindowAccessScheduleCoreData(
            User.currentUser(), user, windowSystem,
            ViewState(isSaveEnabled = !isOwnSchedule() && hasChanged() && isValid()),
            rows()
        )
    }

    override fun getRecyclerDataObservable(): LiveData<WindowAccessScheduleCoreData> = coreDataObservable

    fun getResolvedTimezone(): DateTimeZone = resolvedTimeZone

    /**
     * A click on a row chooses its schedule; a click on a date or time of a row asks the screen
     * to pick it (-2 with the date, -1 with the time, and the row). A change of a day or of a time
     * edits the row's schedule; a change that would leave a recurring schedule without days is
     * refused and the row is drawn again (-3 with its position).
     */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        val id = item.identifier as? WindowAccessScheduleItemIdentifier ?: return MutableLiveData<Any>()
        when (userAction) {
            is UserAction.Click -> when (val data = userAction.data) {
                is WaAccessScheduleDate -> return MutableLiveData(Pair(-2, Pair(data, item)))
                is WaAccessScheduleTime -> return MutableLiveData(Pair(-1, Pair(data, item)))
                else -> selected = id
            }
            is UserAction.Modification -> {
                val value = userAction.value
                if (value is Pair<*, *> && value.first is DayOfWeek) {
                    val schedule = recurring ?: return MutableLiveData<Any>()
                    val day = value.first as DayOfWeek
                    val days = if (value.second == true) schedule.rule.recurrenceDays + day else schedule.rule.recurrenceDays - day
                    if (days.isEmpty()) {
                        return MutableLiveData(Pair(-3, rows().indexOfFirst { it.identifier == id }))
                    }
                    recurring = schedule.copy(rule = Rule.create(schedule.rule.startTime, schedule.rule.endTime, days, resolvedTimeZone))
                } else if (value is DateTime) {
                    val changesStart = userAction.extra == WaAccessScheduleDate.START_DATE || userAction.extra == WaAccessScheduleTime.START_TIME
                    when (id) {
                        WindowAccessScheduleItemIdentifier.TEMPORARY -> temporary?.let { schedule ->
                            val start = if (changesStart) value else schedule.rule.startTime
                            val end = if (changesStart) schedule.rule.endTime else value
                            temporary = schedule.copy(rule = Rule.create(start, end, resolvedTimeZone))
                        }
                        WindowAccessScheduleItemIdentifier.RECURRING -> recurring?.let { schedule ->
                            val start = if (changesStart) value else schedule.rule.startTime
                            val end = if (changesStart) schedule.rule.endTime else value
                            recurring = schedule.copy(rule = Rule.create(start, end, schedule.rule.recurrenceDays, resolvedTimeZone))
                        }
                        WindowAccessScheduleItemIdentifier.ALWAYS -> Unit
                    }
                }
            }
        }
        publish()
        return MutableLiveData<Any>()
    }

    /** Whether the chosen schedule differs from the one the user has. */
    fun checkAccessSchedule(): LiveData<Boolean> = MutableLiveData(hasChanged())

    /** Gives the user the chosen schedule on the system; the system is read again after. */
    fun save() {
        val windowSystem = system ?: return
        val user = profileUser ?: return
        val rule = ruleOf(selectedSchedule())
        val userType = windowSystem.users[userId]?.UserType ?: "user"
        viewModelScope.launch {
            when (val result = systemRepository.inviteUserToWindowSystem(systemId, rule, userId, user.fullName(), userType)) {
                is AuResult.Success -> {
                    systemRepository.getSystemFromApiAndUpdate(systemId)
                    mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                }
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
