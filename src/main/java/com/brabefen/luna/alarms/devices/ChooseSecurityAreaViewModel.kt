package com.brabefen.luna.alarms.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The security area chosen for a user on an alarm hub, shared by the access pages of an activity and the area picker:
 * the hub's areas ([viewState]) and the chosen one ([selectedSecurityArea]; null stands for all areas).
 */
@HiltViewModel
class ChooseSecurityAreaViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
) : ViewModel() {

    var selectedSecurityArea: SecurityArea? = null

    private val state = MutableStateFlow<ViewModelResult<List<SecurityArea>>>(ViewModelResult.loading())
    val viewState: StateFlow<ViewModelResult<List<SecurityArea>>> = state.asStateFlow()

    /** Reads the areas of the hub [alarmId]; the list passes through Processing while they load. */
    fun getSecurityAreas(alarmId: String) {
        viewModelScope.launch {
            state.value = ViewModelResult.Processing.forEvent()
            state.value = when (val result = alarmRepository.getAlarmHubSecurityAreas(alarmId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    fun updateSelectedSecurityArea(area: SecurityArea?) {
        selectedSecurityArea = area
    }
}
