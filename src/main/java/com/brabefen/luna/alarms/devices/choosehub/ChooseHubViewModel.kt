package com.brabefen.luna.alarms.devices.choosehub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The houses whose alarm hub a new alarm device can join: the user's hubs and their houses, loaded at once; a house
 * chosen gives its hub, freshly read, as the hub the device uses.
 */
@HiltViewModel
class ChooseHubViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** The houses with a hub ([houses]), their hubs, and the hub a device was just given to ([addedDeviceHub]). */
    data class ChooseHubScreenModel(
        val houses: List<UserHouse>?,
        val hubs: List<AlarmHub> = emptyList(),
        val addedDeviceHub: AlarmHub? = null,
    )

    private val _viewState = MutableStateFlow<ViewModelResult<ChooseHubScreenModel>>(ViewModelResult.Processing.forEvent())
    val viewState: StateFlow<ViewModelResult<ChooseHubScreenModel>> = _viewState.asStateFlow()

    /** The load in flight: a new load (the chooser reloads on every resume) replaces it, so no older list lands last. */
    private var loading: Job? = null

    init {
        loadUserAlarms()
    }

    fun loadUserAlarms() {
        loading?.cancel()
        _viewState.value = ViewModelResult.Processing.forEvent()
        loading = viewModelScope.launch(dispatcher) {
            val hubs = when (val result = alarmRepository.getUserAlarms()) {
                is AuResult.Success -> result.value
                is AuResult.Failure -> return@launch fail("The user's alarms could not be loaded", result.error)
            }
            val houses = hubs.map { it.houseId }.filter { it.isNotBlank() }.distinct().map { houseId ->
                when (val house = alarmRepository.getHouseInfo(houseId)) {
                    is AuResult.Success -> house.value
                    is AuResult.Failure -> return@launch fail("The house $houseId could not be loaded", house.error)
                }
            }
            _viewState.value = ViewModelResult.Success.forEvent(ChooseHubScreenModel(houses, hubs))
        }
    }

    /** The hub of the house [houseId] takes [device]: the device joins the hub's alarm. */
    fun addDeviceToAlarmHub(device: AlarmDevice, houseId: String) {
        val model = (_viewState.value as? ViewModelResult.Success)?.value ?: return
        val hub = model.hubs.firstOrNull { it.houseId == houseId } ?: return
        _viewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            when (val fresh = alarmRepository.getAlarmHubDetails(hub.ID, true)) {
                is AuResult.Success -> {
                    device.alarmId = fresh.value.ID
                    _viewState.value = ViewModelResult.Success.forEvent(model.copy(addedDeviceHub = fresh.value))
                }
                is AuResult.Failure -> fail("The hub ${hub.ID} could not be loaded", fresh.error)
            }
        }
    }

    /** Forgets the hub a device was given to, so that the screen shows the houses again. */
    fun resetViewState() {
        val model = (_viewState.value as? ViewModelResult.Success)?.value ?: return
        _viewState.value = ViewModelResult.Success.forEvent(model.copy(addedDeviceHub = null))
    }

    private fun fail(message: String, error: Throwable?) {
        _viewState.value = ViewModelResult.Failure.forEvent(message, error)
    }
}
