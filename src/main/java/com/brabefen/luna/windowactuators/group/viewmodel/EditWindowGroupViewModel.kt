/*
 * Edits one window group. It loads the group and the system's actuators into a working list, lets
 * the selection change in place, and saves the name and selection together. Each action first sets
 * a Processing result tagged with its own name, then replaces it with a Success or Failure from a
 * coroutine on the injected dispatcher. selectAllButtonChecked and the flag reads all work on the
 * same WindowActuatorWrapInfo objects that the list states hand out.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.group.EditGroupException
import com.brabefen.luna.windowactuators.model.group.GetGroupError
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorGroupRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * One window group of a system, as its settings change it: its name, and which of the system's
 * actuators it holds.
 */
@HiltViewModel(assistedFactory = EditWindowGroupViewModelFactory::class)
class EditWindowGroupViewModel @AssistedInject constructor(
    @Assisted("systemId") private val systemId: String,
    @Assisted("groupId") private val groupId: String,
    private val groupRepository: WindowActuatorGroupRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        object ManageGroupDevicesSuccess : ViewState()
        object EditGroupNameSuccess : ViewState()
        data class WindowActuatorListData(
            val list: List<WindowActuatorWrapInfo>,
            val isAllDevicesSelected: Boolean,
            val isContinueButtonEnabled: Boolean,
        ) : ViewState()
        data class CheckBoxState(val isAllDevicesSelected: Boolean, val isContinueButtonEnabled: Boolean) : ViewState()
    }

    /**
     * The flow starts with an initialization result, so a collector has a value before any load.
     */
    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The group's name as last loaded or saved. */
    var groupName: String = ""
        private set

    /**
     * Only a load replaces this list as a whole. Every later selection change flips isSelected on
     * these same objects.
     */
    private var actuators: List<WindowActuatorWrapInfo> = emptyList()

    /** The system's actuators, those in the group selected. */
    fun getGroupListData() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_group_devices")
        viewModelScope.launch(dispatcher) {
            val group = groupRepository.getWindowActuatorSystemGroupById(systemId, groupId)
            val all = actuatorRepository.getWindowActuatorAndUpdate(systemId)
            // Both fetches always run, and if either one fails the whole load fails. The stored
            // name and list then stay as they were.
            if (group !is AuResult.Success || all !is AuResult.Success) {
                _viewState.value = ViewModelResult.Failure.forEvent(error = GetGroupError("group $groupId not loaded"))
                return@launch
            }
            groupName = group.value.groupName.orEmpty()
            val inGroup = group.value.actuatorIds.orEmpty().toSet()
            // The predicate is true for actuators whose ID the group lists. A group with null
            // actuatorIds gives an empty set, so it matches no actuator.
            actuators = WindowActuatorWrapInfo.byLocation(all.value) { it.ID in inGroup }
            _viewState.value = ViewModelResult.Success.forEvent(
                ViewState.WindowActuatorListData(actuators, isAllSelected(), isAnySelected())
            )
        }
    }

    fun selectAllButtonChecked(checked: Boolean) {
        actuators.forEach { it.isSelected = checked }
        _viewState.value = ViewModelResult.Success.forEvent(
            ViewState.WindowActuatorListData(actuators, isAllSelected(), isAnySelected())
        )
    }

    /**
     * This changes nothing itself. It recomputes both flags from isSelected as it stands, so the
     * item must be toggled before this is called.
     */
    fun notifyCheckBoxState() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.CheckBoxState(isAllSelected(), isAnySelected()))
    }

    /** Saves the selected actuators as the group's devices. */
    fun saveGroupData() {
        save("manage_group_devices", groupName, ViewState.ManageGroupDevicesSuccess)
    }

    /** Saves [name] as the group's name. */
    fun saveGroup(name: String) {
        save("edit_group_name", name, ViewState.EditGroupNameSuccess)
    }

    /**
     * Both save paths send the name together with the full current selection. A rename therefore
     * also writes the devices back, and a device change sends the last loaded name again.
     */
    private fun save(tag: String, name: String, success: ViewState) {
        _viewState.value = ViewModelResult.Processing.forEvent(tag)
        // The selection is copied before the coroutine starts, so toggles made while the request
        // runs are not saved.
        val selected = actuators.filter { it.isSelected }.map { it.actuator.ID }
        viewModelScope.launch(dispatcher) {
            _viewState.value = when (groupRepository.updateWindowActuatorGroup(systemId, groupId, name, selected)) {
                is AuResult.Success -> {
                    // Only a successful update changes groupName. On failure it keeps the previous
                    // name.
                    groupName = name
                    ViewModelResult.Success.forEvent(success)
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = EditGroupException.UpdateGroupException)
            }
        }
    }

    /**
     * The isNotEmpty guard is needed because all returns true on an empty list. With no actuators,
     * select-all therefore stays false.
     */
    private fun isAllSelected() = actuators.isNotEmpty() && actuators.all { it.isSelected }

    private fun isAnySelected() = actuators.any { it.isSelected }
}
