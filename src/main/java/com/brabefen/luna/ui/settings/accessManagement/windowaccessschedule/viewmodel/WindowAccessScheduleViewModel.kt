/*
 * Loads a window actuator system and one of its users, keeps that user's schedule edits in an
 * AccessScheduleEdits, and publishes the three schedule rows again after every change. Loading
 * starts in init: the system comes from the API, or from the database when the API fails, and then
 * the user is looked up within it. Only once both are found do system, profileUser,
 * resolvedTimeZone and edits hold values; until then publish, onUserAction and save return without
 * effect. Row clicks and value changes arrive through onUserAction, which edits in place and
 * publishes. save sends the selected rule to the repository and reports through
 * saveResultObservable.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.AccessScheduleEdits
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

    /**
     * Written only by publish, so observers see nothing until loading has found both the system
     * and the user.
     */
    private val mutableCoreData = MutableLiveData<WindowAccessScheduleCoreData>()
    val coreDataObservable: LiveData<WindowAccessScheduleCoreData> get() = mutableCoreData

    /**
     * Receives loading failures only; save failures go to saveResultObservable instead.
     */
    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    /**
     * These start empty and are set together in load; every reader returns early while any of them
     * is still null.
     */
    private var system: WindowActuatorSystem? = null
    private var profileUser: User? = null
    /**
     * Holds the device's default zone until loading ends and the system's zone after; the
     * temporary and recurring rows carry it.
     */
    private var resolvedTimeZone: DateTimeZone = DateTimeZone.getDefault()

    private var edits: AccessScheduleEdits? = null

    /**
     * Runs once per view model instance, so a configuration change that keeps the view model does
     * not load again.
     */
    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // A failed API read falls back to the system stored in the database. Only when that is
        // absent as well is the API's error posted, and loading stops.
        val loaded = when (val result = systemRepository.getSystemFromApiAndUpdate(systemId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> systemRepository.getSystemFromDb(systemId)
                ?: return postInitializationError(result.error)
        }
        // If the user is not among the system's users, loading ends with an IllegalStateException
        // as the error and every field stays unset.
        val user = loaded.allUsers.firstOrNull { it.userID == userId }
            ?: return postInitializationError(IllegalStateException("User $userId is not on window system $systemId"))
        system = loaded
        profileUser = user
        resolvedTimeZone = loaded.timezone
        // Only the first of the user's rules seeds the edits; a user with no rules passes null.
        edits = AccessScheduleEdits(loaded.getRulesForUser(user).firstOrNull(), resolvedTimeZone)
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        // Setting value directly relies on load running in viewModelScope, whose coroutines resume
        // on the main thread.
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    /** A user sees their own schedule but cannot change it. */
    private fun isOwnSchedule(): Boolean = User.currentUser()?.userID == userId

    /**
     * Builds the three rows in a fixed order (always, temporary, recurring) with view types 1, 2
     * and 3, which the holder factory maps back. A row is marked selected when edits.selected has
     * the same name as the row's identifier, so the two enums must keep matching names; selected
     * RECURRING, for example, marks only the third row. Every row is disabled when users view
     * their own schedule.
     */
    private fun rows(edits: AccessScheduleEdits): List<ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>> {
        val enabled = !isOwnSchedule()
        fun row(id: WindowAccessScheduleItemIdentifier, schedule: WindowAccessSchedule, viewType: Int) =
            ListItemModel(id, WindowAccessScheduleListItemData(schedule, ViewAttributes(edits.selected.name == id.name, enabled)), viewType)
        return listOf(
            row(WindowAccessScheduleItemIdentifier.ALWAYS, WindowAccessSchedule.Always, 1),
            row(WindowAccessScheduleItemIdentifier.TEMPORARY, WindowAccessSchedule.Temporary(edits.temporary, resolvedTimeZone), 2),
            row(WindowAccessScheduleItemIdentifier.RECURRING, WindowAccessSchedule.Recurring(edits.recurring, resolvedTimeZone), 3)
        )
    }

    private fun publish() {
        val windowSystem = system ?: return
        val user = profileUser ?: return
        val edits = edits ?: return
        mutableCoreData.value = WindowAccessScheduleCoreData(
            User.currentUser(), user, windowSystem,
            ViewState(isSaveEnabled = !isOwnSchedule() && edits.hasChanged() && edits.isValid()),
            rows(edits)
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
        // An identifier from another list, or a call made before loading ends, is ignored and gets
        // an empty LiveData.
        val id = item.identifier as? WindowAccessScheduleItemIdentifier ?: return MutableLiveData<Any>()
        val edits = edits ?: return MutableLiveData<Any>()
        // valueOf throws IllegalArgumentException if Kind has no constant with the identifier's
        // name, so both enums need the same three names.
        val kind = AccessScheduleEdits.Kind.valueOf(id.name)
        // Date and time clicks return at once without publishing; the chosen value comes back
        // later as a Modification. Any other click selects the row's schedule.
        when (userAction) {
            is UserAction.Click -> when (val data = userAction.data) {
                is WaAccessScheduleDate -> return MutableLiveData(Pair(-2, Pair(data, item)))
                is WaAccessScheduleTime -> return MutableLiveData(Pair(-1, Pair(data, item)))
                else -> edits.selected = kind
            }
            is UserAction.Modification -> {
                val value = userAction.value
                // A day toggle arrives as a Pair of a DayOfWeek and whether that day is on; any
                // second element other than true counts as off. When setDay refuses, nothing is
                // published, and the row's index in a freshly built list is returned; for the
                // recurring row that index is 2.
                if (value is Pair<*, *> && value.first is DayOfWeek) {
                    if (!edits.setDay(value.first as DayOfWeek, value.second == true)) {
                        return MutableLiveData(Pair(-3, rows(edits).indexOfFirst { it.identifier == id }))
                    }
                } else if (value is DateTime) {
                    // The extra says which end changes: START_DATE or START_TIME edits the start,
                    // and anything else, including null, edits the end.
                    val changesStart = userAction.extra == WaAccessScheduleDate.START_DATE || userAction.extra == WaAccessScheduleTime.START_TIME
                    edits.setTime(kind, changesStart, value)
                }
            }
        }
        // Every handled action publishes again, so the selected marks and isSaveEnabled follow the
        // edits.
        publish()
        // A fresh MutableLiveData with no value, which never emits.
        return MutableLiveData<Any>()
    }

    /** Whether the chosen schedule differs from the one the user has. */
    fun checkAccessSchedule(): LiveData<Boolean> = MutableLiveData(edits?.hasChanged() == true)

    /** Gives the user the chosen schedule on the system; the system is read again after. */
    fun save() {
        // Saving before loading ends does nothing and posts no result.
        val windowSystem = system ?: return
        val user = profileUser ?: return
        // Whatever selectedRule gives, null included, is sent to the repository unchanged.
        val rule = edits?.selectedRule()
        // The user's current type on the system is kept; a user missing from users, or one with a
        // null type, is sent as "user".
        val userType = windowSystem.users[userId]?.UserType ?: "user"
        viewModelScope.launch {
            // The schedule is set by inviting the user again with the rule, full name and type.
            when (val result = systemRepository.inviteUserToWindowSystem(systemId, rule, userId, user.fullName(), userType)) {
                is AuResult.Success -> {
                    // The result of reading the system again is not checked; success is posted
                    // even when that refresh fails.
                    systemRepository.getSystemFromApiAndUpdate(systemId)
                    mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                }
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
