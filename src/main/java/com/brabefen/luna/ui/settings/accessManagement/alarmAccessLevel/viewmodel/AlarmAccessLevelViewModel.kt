/*
 * On creation it loads the stored profile user and that user's credentials on the alarm hub,
 * derives the original level from them and publishes two rows with the selected level checked. A
 * click changes only the selected level and republishes. checkAccessLevel compares the selected
 * level with the original, and save re-invites the user with the chosen role. A failed load goes
 * to errorLiveData, and each save outcome goes to saveResultLiveData.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelListItemData
import com.brabefen.luna.ui.settings.common.ViewAttributes
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.HttpURLConnection
import kotlinx.coroutines.launch
import org.joda.time.DateTimeZone
import retrofit2.HttpException

/**
 * The access level of one user on an alarm hub, read from the user's credentials on the alarm (their
 * roles; no credentials is no access): a guest row and an owner row with the user's level marked,
 * choosing one, and saving it as the user's invitation to the alarm with that role.
 */
@HiltViewModel(assistedFactory = AlarmAccessLevelViewModelFactory::class)
class AlarmAccessLevelViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("alarmHubId") private val alarmHubId: String,
    private val alarmRepository: AlarmRepositoryImpl,
) : ViewModel(),
    IRecyclerDataObservable<AlarmAccessLevelViewModel.AlarmAccessLevelCoreData>,
    UserActionObserver {

    /** What the screen shows: who, and the two level rows. */
    data class AlarmAccessLevelCoreData(
        val currentUser: User,
        val profileUser: User,
        override val list: List<ListItemModel<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>>
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>>

    private val mutableCoreData = MutableLiveData<AlarmAccessLevelCoreData>()
    val alarmAccessLevelCoreData: LiveData<AlarmAccessLevelCoreData> get() = mutableCoreData

    private val mutableError = MutableLiveData<Throwable>()
    val errorLiveData: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultLiveData: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    private var profileUser: User? = null
    private var credentials: CredentialsResponse? = null
    /**
     * originalLevel is what the hub reports and selectedLevel is the pending choice. Both start as
     * NONE, and they stay NONE when the user has no credentials; no row shows NONE as checked.
     */
    private var originalLevel = AlarmAccessLevel.NONE
    private var selectedLevel = AlarmAccessLevel.NONE

    /**
     * Runs in viewModelScope, so loading is cancelled with the view model and LiveData values are
     * set on the main thread.
     */
    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // A user missing from the local database ends loading with an error, and nothing is
        // published.
        profileUser = User.getFromDB(userId)
            ?: return postInitializationError(IllegalStateException("User $userId is not stored"))
        when (val result = alarmRepository.getAlarmUserCredentials(alarmHubId, userId)) {
            is AuResult.Success -> {
                credentials = result.value
                // An owner check comes first, so credentials that are both superuser and guest
                // count as OWNER.
                originalLevel = when {
                    result.value.isSuperuser -> AlarmAccessLevel.OWNER
                    result.value.isGuest() -> AlarmAccessLevel.GUEST
                    else -> AlarmAccessLevel.NONE
                }
            }
            is AuResult.Failure -> if ((result.error as? HttpException)?.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                return postInitializationError(result.error)
            }
        }
        selectedLevel = originalLevel
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        // Posts the error that forInitialization builds from the failure, not the raw throwable.
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    private fun rows(): List<ListItemModel<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>> {
        // A user sees their own level but cannot change it.
        val enabled = User.currentUser()?.userID != userId
        // A row is checked when its level is the selected one, and it is enabled only for another
        // user. For example, selected GUEST checks the guest row, and NONE checks neither row.
        // Both rows use view type 1, which the holder factory expects.
        fun row(id: AlarmAccessLevelItemIdentifier, level: AlarmAccessLevel) = ListItemModel<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>(
            id, AlarmAccessLevelListItemData.AccessLevelItemData(level, ViewAttributes(selectedLevel == level, enabled)), 1
        )
        return listOf(
            row(AlarmAccessLevelItemIdentifier.ID_GUEST, AlarmAccessLevel.GUEST),
            row(AlarmAccessLevelItemIdentifier.ID_OWNER, AlarmAccessLevel.OWNER)
        )
    }

    private fun publish() {
        // Nothing is published before the user loads; a click during loading only changes
        // selectedLevel, which load then resets to the original.
        val user = profileUser ?: return
        mutableCoreData.value = AlarmAccessLevelCoreData(User.currentUser(), user, rows())
    }

    override fun getRecyclerDataObservable(): LiveData<AlarmAccessLevelCoreData> = alarmAccessLevelCoreData

    /** A click on a row chooses its level. */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        // Every action but a click is ignored. Either way the result is a new, empty LiveData.
        if (userAction is UserAction.Click) {
            when (item.identifier) {
                AlarmAccessLevelItemIdentifier.ID_GUEST -> selectedLevel = AlarmAccessLevel.GUEST
                AlarmAccessLevelItemIdentifier.ID_OWNER -> selectedLevel = AlarmAccessLevel.OWNER
            }
            publish()
        }
        return MutableLiveData<Any>()
    }

    /** Whether the chosen level differs from the one the user has. */
    fun checkAccessLevel(): LiveData<Boolean> = MutableLiveData(selectedLevel != originalLevel)

    /**
     * Invites the user to the alarm with the chosen role, keeping the schedule and area they have (an owner gets
     * neither).
     */
    fun save() {
        // Does nothing until loading has stored the profile user.
        val user = profileUser ?: return
        val owner = selectedLevel == AlarmAccessLevel.OWNER
        viewModelScope.launch {
            val hub = alarmRepository.getAlarmHubFromDbSuspend(alarmHubId)
            // Looks up only the first id in the user's armed areas among the hub's areas; an id
            // the hub lacks gives a null area. If fetching the areas fails, an owner still saves
            // with no area, but anyone else gets a failed save and no invitation.
            val area = credentials?.areaArm?.firstOrNull()?.let { areaId ->
                when (val areas = alarmRepository.getAlarmHubSecurityAreas(alarmHubId)) {
                    is AuResult.Success -> areas.value.firstOrNull { it.areaId == areaId }
                    is AuResult.Failure -> if (owner) null else {
                        mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = areas.error)
                        return@launch
                    }
                }
            }
            // An owner is sent no schedule and no area. The time zone is the stored hub's, or the
            // device default when the hub is not stored.
            val result = alarmRepository.inviteUserToAlarmHub(
                userId, user.fullName(), alarmHubId, selectedLevel.value,
                if (owner) null else credentials?.alarmScheduleRule(), if (owner) null else area,
                hub?.timezoneData ?: DateTimeZone.getDefault()
            )
            when (result) {
                is AuResult.Success -> {
                    // From now on the chosen level is the original, so checkAccessLevel returns
                    // false until the user picks another row.
                    originalLevel = selectedLevel
                    mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                }
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
