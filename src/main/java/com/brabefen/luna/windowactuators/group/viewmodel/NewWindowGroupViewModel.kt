/*
 * Builds a new window group in two steps that share the actuators field. A load fills it with the
 * system's actuators, and selection changes flip isSelected on those objects. The create step then
 * sends the IDs still selected along with the chosen name. Each call sets a tagged Processing
 * result first and replaces it from a coroutine on the injected dispatcher.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.group.CreateGroupException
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
 * A new window group of a system: the actuators picked for it, then its name. A name that one of
 * the system's groups already has is refused.
 */
@HiltViewModel(assistedFactory = NewWindowGroupViewModelFactory::class)
class NewWindowGroupViewModel @AssistedInject constructor(
    @Assisted private val systemId: String,
    private val groupRepository: WindowActuatorGroupRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        object CreateGroupSuccess : ViewState()
        data class WindowActuatorListData(
            val list: List<WindowActuatorWrapInfo>,
            val isAllDevicesSelected: Boolean,
            val isContinueButtonEnabled: Boolean,
        ) : ViewState()
        data class CheckBoxState(val isAllDevicesSelected: Boolean, val isContinueButtonEnabled: Boolean) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /**
     * The list is empty until a load succeeds, so creating a group before that sends an empty
     * selection.
     */
    private var actuators: List<WindowActuatorWrapInfo> = emptyList()

    /** The system's actuators, none picked yet. */
    fun getGroupListData() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_devices")
        viewModelScope.launch(dispatcher) {
            _viewState.value = when (val all = actuatorRepository.getWindowActuatorAndUpdate(systemId)) {
                is AuResult.Success -> {
                    actuators = WindowActuatorWrapInfo.byLocation(all.value) { false }
                    ViewModelResult.Success.forEvent(ViewState.WindowActuatorListData(actuators, isAllSelected(), isAnySelected()))
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = GetGroupError(all.error.message))
            }
        }
    }

    /**
     * This sends the same list again with the new flags. The layout's neverEqualPolicy state
     * redraws the rows even though the list reference has not changed.
     */
    fun selectAllButtonChecked(checked: Boolean) {
        actuators.forEach { it.isSelected = checked }
        _viewState.value = ViewModelResult.Success.forEvent(
            ViewState.WindowActuatorListData(actuators, isAllSelected(), isAnySelected())
        )
    }

    /**
     * This only reads the selection, so the caller must flip isSelected first. The result carries
     * no list.
     */
    fun notifyCheckBoxState() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.CheckBoxState(isAllSelected(), isAnySelected()))
    }

    /** Creates the group from the picked actuators under [name]. */
    fun setGroupListDataAndName(name: String) {
        // NamedGroupScreen checks for this exact tag before it shows its modal spinner.
        _viewState.value = ViewModelResult.Processing.forEvent("set_group_list_and_name")
        // The IDs are taken before launch, so the request sends the actuators picked at the moment
        // of the call.
        val selected = actuators.filter { it.isSelected }.map { it.actuator.ID }
        viewModelScope.launch(dispatcher) {
            val existing = groupRepository.getWindowActuatorSystemGroups(systemId)
            // Names are compared ignoring case, so "Kitchen" is refused when "kitchen" already
            // exists. If the group list cannot be fetched, the check is skipped and creation is
            // tried anyway.
            if (existing is AuResult.Success && existing.value.any { it.groupName.equals(name, ignoreCase = true) }) {
                _viewState.value = ViewModelResult.Failure.forEvent(error = CreateGroupException.GroupAlreadyExistException)
                return@launch
            }
            // Any failure to create is reported as DefaultException, and NamedGroupScreen answers
            // that by finishing the activity. Only the duplicate check produces
            // GroupAlreadyExistException.
            _viewState.value = when (groupRepository.createWindowActuatorGroup(systemId, name, selected)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(ViewState.CreateGroupSuccess)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = CreateGroupException.DefaultException)
            }
        }
    }

    /**
     * Zero actuators give false here, even though all returns true on an empty list.
     */
    private fun isAllSelected() = actuators.isNotEmpty() && actuators.all { it.isSelected }

    private fun isAnySelected() = actuators.any { it.isSelected }
}
