package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.AccessScheduleEdits
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleTime
import com.brabefen.luna.ui.settings.common.ViewAttributes
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The access schedule of one user on an alarm hub, read from the user's credentials on the alarm: its three rows
 * (always, temporary, recurring) with the chosen one marked, the edits of the temporary and recurring schedules
 * (in the hub's zone), and saving the chosen schedule as the user's invitation to the alarm, keeping their role and
 * area.
 */
@HiltViewModel(assistedFactory = AlarmAccessScheduleViewModelFactory::class)
class AlarmAccessScheduleViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("alarmHubId") private val alarmHubId: String,
    private val alarmRepository: AlarmRepositoryImpl,
) : ViewModel(),
    IRecyclerDataObservable<AlarmAccessScheduleViewModel.AlarmAccessScheduleCoreData>,
    UserActionObserver {

    /** What the screen shows: who, on which hub, the rows, and whether the schedule can be saved. */
    data class AlarmAccessScheduleCoreData(
        val currentUser: User,
        val profileUser: User,
        val alarmHub: AlarmHub,
        val state: ViewState,
        override val list: List<ListItemModel<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>>
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>>

    /** Whether the schedule can be saved. */
    data class ViewState(val isSaveEnabled: Boolean)

    private val mutableCoreData = MutableLiveData<AlarmAccessScheduleCoreData>()
    val coreDataObservable: LiveData<AlarmAccessScheduleCoreData> get() = mutableCoreData

    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    private var hub: AlarmHub? = null
    private var profileUser: User? = null
    private var credentials: CredentialsResponse? = null

    /** The hub's zone: the pickers show and edit the schedule's times in it. */
    var resolvedTimeZone: DateTimeZone = DateTimeZone.getDefault()
        private set

    private var edits: AccessScheduleEdits? = null

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val loadedHub = alarmRepository.getAlarmHubFromDbSuspend(alarmHubId)
            ?: return postInitializationError(IllegalStateException("Alarm $alarmHubId is not stored"))
        val user = User.getFromDB(userId)
            ?: return postInitializationError(IllegalStateException("User $userId is not stored"))
        val loaded = when (val result = alarmRepository.getAlarmUserCredentials(alarmHubId, userId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> return postInitializationError(result.error)
        }
        hub = loadedHub
        profileUser = user
        credentials = loaded
        resolvedTimeZone = loadedHub.timezoneData
        edits = AccessScheduleEdits(loaded.alarmScheduleRule(), resolvedTimeZone)
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    /** A user sees their own schedule but cannot change it. */
    private fun isOwnSchedule(): Boolean = User.currentUser()?.userID == userId

    private fun rows(edits: AccessScheduleEdits): List<ListItemModel<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>> {
        val enabled = !isOwnSchedule()
        fun row(id: AlarmAccessScheduleItemIdentifier, schedule: AlarmAccessSchedule, viewType: Int) =
            ListItemModel(id, AlarmAccessScheduleListItemData(schedule, ViewAttributes(edits.selected.name == id.name, enabled)), viewType)
        return listOf(
            row(AlarmAccessScheduleItemIdentifier.ALWAYS, AlarmAccessSchedule.Always, 1),
            row(AlarmAccessScheduleItemIdentifier.TEMPORARY, AlarmAccessSchedule.Temporary(edits.temporary, resolvedTimeZone), 2),
            row(AlarmAccessScheduleItemIdentifier.RECURRING, AlarmAccessSchedule.Recurring(edits.recurring, resolvedTimeZone), 3)
        )
    }

    private fun publish() {
        val loadedHub = hub ?: return
        val user = profileUser ?: return
        val edits = edits ?: return
        mutableCoreData.value = AlarmAccessScheduleCoreData(
            User.currentUser(), user, loadedHub,
            ViewState(isSaveEnabled = !isOwnSchedule() && edits.hasChanged() && edits.isValid()),
            rows(edits)
        )
    }

    override fun getRecyclerDataObservable(): LiveData<AlarmAccessScheduleCoreData> = coreDataObservable

    /**
     * A click on a row chooses its schedule; a click on a date or time of a row asks the screen to pick it (-2 with
     * the date, -1 with the time, and the row). A change of a day or of a time edits the row's schedule; a change
     * that would leave a recurring schedule without days is refused and the row is drawn again (-3 with its
     * position).
     */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        val id = item.identifier as? AlarmAccessScheduleItemIdentifier ?: return MutableLiveData<Any>()
        val edits = edits ?: return MutableLiveData<Any>()
        val kind = AccessScheduleEdits.Kind.valueOf(id.name)
        when (userAction) {
            is UserAction.Click -> when (val which = userAction.actionType ?: userAction.data1) {
                is AlarmAccessScheduleDate -> return MutableLiveData(Pair(-2, Pair(which, item)))
                is AlarmAccessScheduleTime -> return MutableLiveData(Pair(-1, Pair(which, item)))
                else -> edits.selected = kind
            }
            is UserAction.Modification -> {
                val value = userAction.value
                if (value is Pair<*, *> && value.first is DayOfWeek) {
                    if (!edits.setDay(value.first as DayOfWeek, value.second == true)) {
                        return MutableLiveData(Pair(-3, rows(edits).indexOfFirst { it.identifier == id }))
                    }
                } else if (value is DateTime) {
                    val start = userAction.extra == AlarmAccessScheduleDate.START_DATE || userAction.extra == AlarmAccessScheduleTime.START_TIME
                    edits.setTime(kind, start, value)
                }
            }
        }
        publish()
        return MutableLiveData<Any>()
    }

    /** Whether the chosen schedule differs from the one the user has. */
    fun checkAccessSchedule(): LiveData<Boolean> = MutableLiveData(edits?.hasChanged() == true)

    /** Invites the user to the alarm again with the chosen schedule, keeping their role and first area. */
    fun save() {
        val user = profileUser ?: return
        val current = credentials ?: return
        val edits = edits ?: return
        viewModelScope.launch {
            val area = current.areaArm.firstOrNull()?.let { areaId ->
                when (val areas = alarmRepository.getAlarmHubSecurityAreas(alarmHubId)) {
                    is AuResult.Success -> areas.value?.firstOrNull { it.areaId == areaId }
                    is AuResult.Failure -> {
                        mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = areas.error)
                        return@launch
                    }
                }
            }
            val role = current.roles.firstOrNull() ?: ""
            when (val result = alarmRepository.inviteUserToAlarmHub(userId, user.fullName(), alarmHubId, role, edits.selectedRule(), area, resolvedTimeZone)) {
                is AuResult.Success -> mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
