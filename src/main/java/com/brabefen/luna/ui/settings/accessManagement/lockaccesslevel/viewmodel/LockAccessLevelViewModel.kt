/*
 * Loads the lock and the user when the view model is created, works out the level the user holds
 * on the lock, and publishes the level rows built from the held level and the chosen one. A click
 * on a level row changes only the chosen level and publishes again. save then writes the choice
 * through the repository, adding the user as owner or guest or taking them off the lock. On
 * success the chosen level becomes the held level.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessState
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch

/**
 * The access level of one user on a lock, read from the lock's users as the cloud has them: a guest, an owner and a
 * no-access row with the user's level marked and what the chosen level allows; choosing one, and saving it as the
 * user's type on the lock (no access takes the user off the lock).
 */
@HiltViewModel(assistedFactory = LockAccessLevelViewModelFactory::class)
class LockAccessLevelViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("lockId") private val lockId: String,
    private val lockRepository: LockRepository,
) : ViewModel(),
    IRecyclerDataObservable<LockAccessLevelViewModel.LockAccessLevelCoreData>,
    UserActionObserver {

    /** What the screen shows: who, and the level rows with the chosen level's permissions. */
    data class LockAccessLevelCoreData(
        val currentUser: User,
        val profileUser: User,
        val state: LockAccessState,
        override val list: List<ListItemModel<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>> = state.models
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>>

    private val mutableCoreData = MutableLiveData<LockAccessLevelCoreData>()
    val coreDataObservable: LiveData<LockAccessLevelCoreData> get() = mutableCoreData

    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    /**
     * Both stay null until load succeeds. publish and save return early while either is null, so
     * nothing is shown or saved before then or after a load error.
     */
    private var lock: Lock? = null
    private var profileUser: User? = null
    /**
     * originalLevel is the level the user holds, and selectedLevel is the row chosen on screen.
     * Both start at NONE, and load sets them equal. They differ only after a click, until a save
     * succeeds.
     */
    private var originalLevel = LockAccessLevel.NONE
    private var selectedLevel = LockAccessLevel.NONE

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // With no lock stored under lockId, load ends here with an error and publishes no state.
        val loaded = lockRepository.coLockFromDB(lockId)
            ?: return postInitializationError(IllegalStateException("Lock $lockId is not stored"))
        lockRepository.coUpdateLockInfo(loaded)
        val onLock = loaded.allUsers.firstOrNull { it.userID == userId }
        // A user who is not among the lock's users is looked up in storage instead. Only when they
        // are absent there too does loading fail.
        val user = onLock ?: User.getFromDB(userId)
            ?: return postInitializationError(IllegalStateException("User $userId is not stored"))
        lock = loaded
        profileUser = user
        // The owner check comes first, so an owner listed in allUsers gets OWNER rather than
        // GUEST. Any other user on the lock gets GUEST. A user found only in storage gets NONE.
        originalLevel = when {
            loaded.hasOwner(user) -> LockAccessLevel.OWNER
            onLock != null -> LockAccessLevel.GUEST
            else -> LockAccessLevel.NONE
        }
        selectedLevel = originalLevel
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        // Only the Throwable taken from an initialization Failure is posted. The lock and user
        // stay null.
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    private fun state(): LockAccessState {
        // A user sees their own level but cannot change it.
        val enabled = User.currentUser()?.userID != userId
        // Lock interaction and auto-unlock are allowed for a guest or an owner. The other four
        // permissions are allowed only for an owner. For example, choosing GUEST enables two
        // permissions and NONE enables none.
        val access = selectedLevel != LockAccessLevel.NONE
        val owner = selectedLevel == LockAccessLevel.OWNER
        // The chosen level is passed only when it differs from the held one, and null otherwise.
        // For example, held OWNER and chosen OWNER passes null.
        return LockAccessState.Builder(originalLevel, selectedLevel.takeIf { it != originalLevel })
            .addGuestAccessState(enabled)
            .addOwnerAccessState(enabled)
            .addNoAccessState(enabled)
            .addPermissionLockInteractivityEnabled(access)
            .addPermissionAutoUnlockEnabled(access)
            .addPermissionAddOrDeleteUsersEnabled(owner)
            .addPermissionModifySettingsEnabled(owner)
            .addPermissionActivityFeedViewable(owner)
            .addPermissionGuestListViewable(owner)
            .build()
    }

    private fun publish() {
        val user = profileUser ?: return
        mutableCoreData.value = LockAccessLevelCoreData(User.currentUser(), user, state())
    }

    override fun getRecyclerDataObservable(): LiveData<LockAccessLevelCoreData> = coreDataObservable

    /** A click on a level row chooses its level. */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        // Only clicks change the choice. Any other action publishes nothing.
        if (userAction is UserAction.Click) {
            // A row whose identifier is none of the three leaves selectedLevel as it is, but the
            // state is still published again.
            when (item.identifier) {
                LockAccessLevelItemIdentifier.ID_GUEST -> selectedLevel = LockAccessLevel.GUEST
                LockAccessLevelItemIdentifier.ID_OWNER -> selectedLevel = LockAccessLevel.OWNER
                LockAccessLevelItemIdentifier.ID_NONE -> selectedLevel = LockAccessLevel.NONE
            }
            publish()
        }
        // A fresh LiveData holding no value is returned, so the caller gets nothing to act on.
        return MutableLiveData<Any>()
    }

    /** Whether the chosen level differs from the one the user has. */
    fun checkAccessLevel(): LiveData<Boolean> = MutableLiveData(selectedLevel != originalLevel)

    /** Gives the user the chosen level on the lock (an owner or a guest), or takes them off it; the lock is read again after. */
    fun save() {
        // Before load has set the lock and user, save posts no result at all.
        val loaded = lock ?: return
        val user = profileUser ?: return
        viewModelScope.launch {
            // error stays null on success. NONE removes the user, and a false result counts as
            // failure. Any other level adds the user by full name with the level's code. A
            // response that is neither a success nor an error also counts as failure.
            val error: Throwable? = when (selectedLevel) {
                LockAccessLevel.NONE ->
                    if (lockRepository.removeUserFromLock(userId, lockId)) null else IllegalStateException("User not taken off the lock")
                else -> {
                    val level = if (selectedLevel == LockAccessLevel.OWNER) UserAccessLevel.OWNER else UserAccessLevel.GUEST
                    when (val response = lockRepository.addUserToLock(user.fullName(), userId, lockId, level.level)) {
                        is ApiSuccessResponse -> null
                        is ApiErrorResponse -> response.error
                        else -> IllegalStateException("Access level not saved")
                    }
                }
            }
            // Only after a success does the lock info get updated and the held level take the
            // chosen one, so checkAccessLevel then reports no change. After a failure the choice
            // still counts as unsaved.
            if (error == null) {
                lockRepository.coUpdateLockInfo(loaded)
                originalLevel = selectedLevel
                mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
            } else {
                mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = error)
            }
        }
    }
}
