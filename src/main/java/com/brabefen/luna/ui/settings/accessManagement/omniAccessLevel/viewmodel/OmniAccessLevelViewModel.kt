/*
 * Loads a hub system and one of its users, shows the user's access level as a guest row and an
 * owner row, and saves a newly chosen level. load runs once at creation and fills system,
 * profileUser and both levels; until it succeeds, publish and save do nothing. Row clicks change
 * selectedLevel and republish the rows. save sends that level through the repository and, on
 * success, makes it the new originalLevel. Results reach the screen through three LiveData values:
 * core data, load errors and save results.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.model.User
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData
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

/**
 * The access level of one user on a hub system: a guest row and an owner row with the user's level
 * marked, choosing one, and saving the chosen level as the user's access to the system.
 */
@HiltViewModel(assistedFactory = OmniAccessLevelViewModelFactory::class)
class OmniAccessLevelViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("systemId") private val systemId: String,
    private val systemRepository: WindowActuatorSystemRepository,
) : ViewModel(),
    IRecyclerDataObservable<OmniAccessLevelViewModel.OmniAccessLevelCoreData>,
    UserActionObserver {

    /** What the screen shows: who, on which system, and the two level rows. */
    data class OmniAccessLevelCoreData(
        val currentUser: User,
        val profileUser: User,
        val system: WindowActuatorSystem,
        override val list: List<ListItemModel<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>>
    ) : BaseRecyclerFragment.ListContainer<ListItemModel<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>>

    /**
     * Written only by publish, and only after load has filled system and profileUser.
     */
    private val mutableCoreData = MutableLiveData<OmniAccessLevelCoreData>()
    val coreDataObservable: LiveData<OmniAccessLevelCoreData> get() = mutableCoreData

    /**
     * Set only when load cannot get the system or finds the user missing from it.
     */
    private val mutableError = MutableLiveData<Throwable>()
    val errorObservable: LiveData<Throwable> get() = mutableError

    /**
     * Receives one event per finished save: a success, or a failure carrying the repository's
     * error.
     */
    private val mutableSaveResult = MutableLiveData<ViewModelResult<Unit>>()
    val saveResultObservable: LiveData<ViewModelResult<Unit>> get() = mutableSaveResult

    /**
     * Null until load succeeds; publish and save return early while either one is null.
     */
    private var system: WindowActuatorSystem? = null
    private var profileUser: User? = null
    /**
     * originalLevel is the level the user holds on the system and changes only after a successful
     * save. selectedLevel is the row last clicked. checkAccessLevel compares the two.
     */
    private var originalLevel = OmniAccessLevel.NONE
    private var selectedLevel = OmniAccessLevel.NONE

    init {
        // Launched in viewModelScope, so the load is cancelled if the view model is cleared.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // A successful API result is used as is. On failure the stored copy stands in, and the
        // load ends with the API's error only when that copy is null too.
        val loaded = when (val result = systemRepository.getSystemFromApiAndUpdate(systemId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> systemRepository.getSystemFromDb(systemId)
                ?: return postInitializationError(result.error)
        }
        // A system without this user ends the load with an IllegalStateException naming both ids.
        val user = loaded.allUsers.firstOrNull { it.userID == userId }
            ?: return postInitializationError(IllegalStateException("User $userId is not on system $systemId"))
        system = loaded
        profileUser = user
        // Owner is tested before guest, so a user listed as both counts as OWNER. A user listed as
        // neither gets NONE, and no row is marked.
        originalLevel = when {
            loaded.hasOwner(user) -> OmniAccessLevel.OWNER
            loaded.hasGuest(user) -> OmniAccessLevel.GUEST
            else -> OmniAccessLevel.NONE
        }
        selectedLevel = originalLevel
        publish()
    }

    private fun postInitializationError(error: Throwable) {
        // The error posted is the one the initialization Failure wraps.
        mutableError.value = ViewModelResult.Failure.forInitialization<Unit>(exception = error).error
    }

    /** A user sees their own level but cannot change it. */
    private fun isOwnLevel(): Boolean = User.currentUser()?.userID == userId

    private fun rows(): List<ListItemModel<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>> {
        val enabled = !isOwnLevel()
        // A row is marked when its level equals selectedLevel, so a NONE selection marks neither
        // row.
        fun row(id: OmniAccessLevelItemIdentifier, level: OmniAccessLevel) = ListItemModel<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>(
            id, OmniAccessLevelListItemData.AccessLevelItemData(level, ViewAttributes(selectedLevel == level, enabled)), 1
        )
        return listOf(
            row(OmniAccessLevelItemIdentifier.ID_GUEST, OmniAccessLevel.GUEST),
            row(OmniAccessLevelItemIdentifier.ID_OWNER, OmniAccessLevel.OWNER)
        )
    }

    private fun publish() {
        // Nothing is published before load has set both values.
        val loaded = system ?: return
        val user = profileUser ?: return
        mutableCoreData.value = OmniAccessLevelCoreData(User.currentUser(), user, loaded, rows())
    }

    override fun getRecyclerDataObservable(): LiveData<OmniAccessLevelCoreData> = coreDataObservable

    /** A click on a row chooses its level. */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        // Only clicks count. A click on an item with another identifier changes nothing but still
        // republishes. The LiveData returned is new and empty.
        if (userAction is UserAction.Click) {
            when (item.identifier) {
                OmniAccessLevelItemIdentifier.ID_GUEST -> selectedLevel = OmniAccessLevel.GUEST
                OmniAccessLevelItemIdentifier.ID_OWNER -> selectedLevel = OmniAccessLevel.OWNER
            }
            publish()
        }
        return MutableLiveData<Any>()
    }

    /** Whether the chosen level differs from the one the user has. */
    fun checkAccessLevel(): LiveData<Boolean> = MutableLiveData(selectedLevel != originalLevel)

    /**
     * Gives the user the chosen level on the system (an owner with no schedule, a guest keeping the
     * schedule they have); the system is read again after.
     */
    fun save() {
        val loaded = system ?: return
        val user = profileUser ?: return
        // Captured before the launch, so a click during the request does not change the level that
        // becomes originalLevel.
        val savingLevel = selectedLevel
        // Any level other than OWNER saves as GUEST; that includes NONE, when nothing was clicked
        // for a user with no level.
        val userType = if (savingLevel == OmniAccessLevel.OWNER) UserAccessLevel.OWNER else UserAccessLevel.GUEST
        // An owner is sent no rule. A guest keeps their first rule, or null when the system has
        // none for them.
        val rule = if (userType == UserAccessLevel.OWNER) null else loaded.getRulesForUser(user).firstOrNull()
        viewModelScope.launch {
            when (val result = systemRepository.inviteUserToWindowSystem(systemId, rule, userId, user.fullName(), userType.level)) {
                is AuResult.Success -> {
                    // The result of this refresh is not checked, and the system and rows keep the
                    // values load read.
                    systemRepository.getSystemFromApiAndUpdate(systemId)
                    // From here on, checkAccessLevel returns false until another level is clicked.
                    originalLevel = savingLevel
                    mutableSaveResult.value = ViewModelResult.Success(OperationType.EVENT, Unit)
                }
                is AuResult.Failure -> mutableSaveResult.value = ViewModelResult.Failure.forEvent<Unit>(error = result.error)
            }
        }
    }
}
