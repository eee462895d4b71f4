package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.ui.settings.accessManagement.AccessScheduleEdits
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichDate
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichTime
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
 * The access schedule of one user on a lock: its three rows (always, temporary, recurring) with the
 * chosen one marked, the edits of the temporary and recurring schedules, and saving the chosen
 * schedule through the access save manager (the cloud's rule, and the lock's own schedule on a lock
 * with a real-time clock).
 */
@HiltViewModel(assistedFactory = LockAccessScheduleViewModelFactory::class)
class LockAccessScheduleViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("lockId") private val lockId: String,
    private val lockRepository: LockRepository,
    private val apiClient: BrabeFenAPIClientWrapper,
) : ViewModel(),
    IRecyclerDataObservable<LockAccessScheduleViewModel.LockAccessScheduleCoreData>,
    UserActionObserver {

    /** What the screen shows: who, on which lock, the rows, and whether the schedule can be saved. */
    data class LockAccessScheduleCoreData(
        val currentUser: User,
        val profileUser: User,
        val lock: Lock,
        val state: ViewState,
        override val list: List<ListItemModel<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>>
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>>

    /** Whether the schedule can be saved, and the setup the screen asks for before a schedule can work. */
    data class ViewState(
        val isSaveEnabled: Boolean,
        val rtcWifiSetupData: RtcSetupData? = null,
        val rtcZwaveSettingSetupData: RtcSetupData? = null
    )

    /** A setup the lock's clock module lacks; the screen alerts when [shouldShowRtcMissingAlert]. */
    data class RtcSetupData(val shouldShowRtcMissingAlert: Boolean)

    private val mutableCoreData = MutableLiveData<LockAccessScheduleCoreData>()
    val coreDataObservable: LiveData<LockAccessScheduleCoreData> get() = mutableCoreData

    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    private val accessSaveManager = AccessSaveManager(apiClient, ManagedLockConnection())

    private var lock: Lock? = null
    private var profileUser: User? = null

    /** The lock's zone: the pickers show and edit the schedule's times in it. */
    var resolvedTimezone: DateTimeZone = DateTimeZone.getDefault()
        private set

    private var edits: AccessScheduleEdits? = null

    init {
        viewModelScope.launch { load() }
    }

    /** The saved lock, brought up to date from the cloud; the cloud's lock when none is saved. */
    private suspend fun loadLock(): AuResult<Lock> {
        val saved = lockRepository.coLockFromDB(lockId)
        if (saved != null) {
            runCatching { lockRepository.coUpdateLockInfo(saved) }
            return AuResult.Success(saved)
        }
        return apiClient.getLockInfo(lockId)
    }

    private suspend fun load() {
        val loaded = when (val result = loadLock()) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> return postInitializationError(result.error)
        }
        val user = loaded.allUsers.firstOrNull { it.userID == userId }
            ?: return postInitializationError(IllegalStateException("User $userId is not on lock $lockId"))
        lock = loaded
        profileUser = user
        resolvedTimezone = DateTimeZone.forTimeZone(loaded.lockTimezone)
        edits = AccessScheduleEdits(loaded.getRulesForUser(user).firstOrNull(), resolvedTimezone)
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    /** A user sees their own schedule but cannot change it. */
    private fun isOwnSchedule(): Boolean = User.currentUser()?.userID == userId

    private fun rows(edits: AccessScheduleEdits): List<ListItemModel<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>> {
        val enabled = !isOwnSchedule()
        fun row(id: LockAccessScheduleItemIdentifier, schedule: LockAccessSchedule, viewType: Int) =
            ListItemModel(id, LockAccessScheduleListItemData(schedule, ViewAttributes(edits.selected.name == id.name, enabled)), viewType)
        return listOf(
            row(LockAccessScheduleItemIdentifier.ALWAYS, LockAccessSchedule.Always, 1),
            row(LockAccessScheduleItemIdentifier.TEMPORARY, LockAccessSchedule.Temporary(edits.temporary, resolvedTimezone), 2),
            row(LockAccessScheduleItemIdentifier.RECURRING, LockAccessSchedule.Recurring(edits.recurring, resolvedTimezone), 3)
        )
    }

    private fun publish() {
        val currentLock = lock ?: return
        val user = profileUser ?: return
        val edits = edits ?: return
        mutableCoreData.value = LockAccessScheduleCoreData(
            User.currentUser(), user, currentLock,
            ViewState(isSaveEnabled = !isOwnSchedule() && edits.hasChanged() && edits.isValid()),
            rows(edits)
        )
    }

    override fun getRecyclerDataObservable(): LiveData<LockAccessScheduleCoreData> = coreDataObservable

    /**
     * A click on a row chooses its schedule; a click on a date or time of a row asks the screen
     * to pick it (-2 with the date, -1 with the time, and the row). A change of a day or of a time
     * edits the row's schedule; a change that would leave a recurring schedule without days is
     * refused and the row is drawn again (-3 with its position).
     */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        val id = item.identifier as? LockAccessScheduleItemIdentifier ?: return MutableLiveData<Any>()
        val edits = edits ?: return MutableLiveData<Any>()
        val kind = AccessScheduleEdits.Kind.valueOf(id.name)
        when (userAction) {
            is UserAction.Click -> when (val data = userAction.data) {
                is WhichDate -> return MutableLiveData(Pair(-2, Pair(data, item)))
                is WhichTime -> return MutableLiveData(Pair(-1, Pair(data, item)))
                else -> edits.selected = kind
            }
            is UserAction.Modification -> {
                val value = userAction.value
                if (value is Pair<*, *> && value.first is DayOfWeek) {
                    if (!edits.setDay(value.first as DayOfWeek, value.second == true)) {
                        return MutableLiveData(Pair(-3, rows(edits).indexOfFirst { it.identifier == id }))
                    }
                } else if (value is DateTime) {
                    edits.setTime(kind, userAction.extra == WhichDate.START_DATE || userAction.extra == WhichTime.START_TIME, value)
                }
            }
        }
        publish()
        return MutableLiveData<Any>()
    }

    /** Whether the chosen schedule differs from the one the user has. */
    fun checkAccessSchedule(): LiveData<Boolean> = MutableLiveData(edits?.hasChanged() == true)

    /** Gives the user the chosen schedule on the lock; the lock is read again after. */
    fun save() {
        val currentLock = lock ?: return
        val user = profileUser ?: return
        val edits = edits ?: return
        val oldRule = edits.originalRule
        val newRule = edits.selectedRule()
        viewModelScope.launch {
            when (val result = accessSaveManager.updateGuestSchedule(currentLock, user, oldRule, newRule)) {
                is AuResult.Success -> {
                    runCatching { lockRepository.coUpdateLockInfo(currentLock) }
                    mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                }
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
