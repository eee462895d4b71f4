/*
 * Manages which window group each button group of one remote operates. A caller first stores the
 * chosen button group in currentGroupPosition. getCurrentGroupPosition, getGroupListData and
 * assignRemoteGroup all read it, and a successful assignment writes the new group back into it.
 * Results reach the screen through one state flow, and all repository calls run in coroutines on
 * the injected dispatcher.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.RemoteSettingGroupInfo
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.group.AssignGroupError
import com.brabefen.luna.windowactuators.model.group.GetGroupError
import com.brabefen.luna.windowactuators.model.setup.WaSystemUserType
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The button groups of one remote of a window actuator system: each group of buttons operates one
 * window group, which the system's owner picks from the system's groups (or none).
 */
@HiltViewModel(assistedFactory = RemoteGroupManagementViewModelFactory::class)
class RemoteGroupManagementViewModel @AssistedInject constructor(
    @Assisted("systemId") private val systemId: String,
    @Assisted("remoteId") private val remoteId: String,
    private val systemRepository: WindowActuatorSystemRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val groupRepository: WindowActuatorGroupRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        object AssignGroupSuccess : ViewState()
        data class RemoteGroupListData(
            val remoteName: String,
            val remoteGroups: List<RemoteSettingGroupInfo>,
            val userType: WaSystemUserType,
        ) : ViewState()
        /**
         * A null group means either that the button group operates none or that the lookup failed.
         * This state does not tell the two cases apart.
         */
        data class GroupInfo(val groupInfo: WindowActuatorGroup?) : ViewState()
        /**
         * currentSelection is an index into groups, or -1 when no group matches.
         */
        data class GroupListData(val groups: List<WindowActuatorGroup>, val currentSelection: Int) : ViewState()
    }

    /** The remote's button group being set: its label, its id and the window group it now operates. */
    data class GroupPosition(val positionName: String, val remoteGroupId: String, val groupId: String?)

    /**
     * This must be set before any call that acts on a button group. While it is null,
     * assignRemoteGroup returns without posting anything, and getCurrentGroupPosition reports
     * GroupInfo(null).
     */
    var currentGroupPosition: GroupPosition? = null

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The remote's name, its button groups and whether the signed-in user may change them. */
    fun getRemoteGroupListData() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_remote_group_list")
        viewModelScope.launch(dispatcher) {
            // The name comes from the local database first, then from the API call that also
            // updates the stored data. If both miss, it falls back to an empty string, so a
            // missing remote never fails the load.
            val remoteName = remoteRepository.getRemoteListFromDb(systemId).firstOrNull { it.ID == remoteId }?.remoteName
                ?: (remoteRepository.getWindowActuatorRemoteAndUpdate(systemId) as? AuResult.Success)
                    ?.value?.firstOrNull { it.ID == remoteId }?.remoteName
                ?: ""
            val system = systemRepository.getSystemFromDb(systemId)
                ?: (systemRepository.getSystemFromApiAndUpdate(systemId) as? AuResult.Success)?.value
            // The user is SUPER_USER only when the system was found and hasOwner is true for the
            // current user. An unknown system gives USER.
            val userType = if (system?.hasOwner(User.currentUser()) == true) {
                WaSystemUserType.SUPER_USER
            } else {
                WaSystemUserType.USER
            }
            // Only the remote's group list can fail the load. The name and system lookups above
            // fall back to defaults instead.
            _viewState.value = when (val groups = groupRepository.getRemoteGroups(systemId, remoteId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(ViewState.RemoteGroupListData(remoteName, groups.value, userType))
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = GetGroupError(groups.error.message))
            }
        }
    }

    /** The window group the chosen button group operates now, or none. */
    fun getCurrentGroupPosition() {
        val groupId = currentGroupPosition?.groupId
        // No Processing result is posted before this lookup, so the previous state stays on screen
        // until the answer arrives.
        viewModelScope.launch(dispatcher) {
            val group = groupId?.let { (groupRepository.getWindowActuatorSystemGroupById(systemId, it) as? AuResult.Success)?.value }
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.GroupInfo(group))
        }
    }

    /** The system's window groups, with the one the chosen button group operates selected. */
    fun getGroupListData() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_group_list")
        viewModelScope.launch(dispatcher) {
            _viewState.value = when (val groups = groupRepository.getWindowActuatorSystemGroups(systemId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(
                    ViewState.GroupListData(groups.value, groups.value.indexOfFirst { it.groupId == currentGroupPosition?.groupId })
                )
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = GetGroupError(groups.error.message))
            }
        }
    }

    /** Has the chosen button group operate [groupId]; null leaves it operating none. */
    fun assignRemoteGroup(groupId: String?) {
        // The position is read once, before the request starts. Without a position the call
        // returns and no state is posted.
        val position = currentGroupPosition ?: return
        _viewState.value = ViewModelResult.Processing.forEvent("assign_remote_group")
        viewModelScope.launch(dispatcher) {
            // A null groupId unlinks the button group, and any other value links it to that group.
            val result = if (groupId == null) {
                groupRepository.unlinkRemoteGroup(systemId, remoteId, position.remoteGroupId)
            } else {
                groupRepository.linkRemoteGroup(systemId, remoteId, position.remoteGroupId, groupId)
            }
            _viewState.value = when (result) {
                is AuResult.Success -> {
                    // This stores a copy of the position read above, carrying the new groupId.
                    // Later reads of the current group and of the list selection then reflect the
                    // assignment.
                    currentGroupPosition = position.copy(groupId = groupId)
                    ViewModelResult.Success.forEvent(ViewState.AssignGroupSuccess)
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = AssignGroupError(result.error.message))
            }
        }
    }

    /**
     * Both wrappers go through assignRemoteGroup, so they also need currentGroupPosition to be
     * set.
     */
    fun linkGroupToRemote(groupId: String) = assignRemoteGroup(groupId)

    fun unlinkGroupToRemote() = assignRemoteGroup(null)

    /**
     * Restores the initialization result and leaves currentGroupPosition unchanged.
     */
    fun reset() {
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }
}
