/*
 * Lists a house's locations and assigns one of them to a device of a window actuator system.
 * getDeviceLocations loads the locations, keeps them in a private list and publishes them as
 * LocationsData. saveHouseLocationForHouseId looks the chosen id up in that list and hands the
 * match, or null, to the settings repository. Each step reports Processing, then Success or
 * Failure, in viewState, and a saved change is also announced on changeSavedSuccessfully.
 * clearCache empties both the list and the state.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.LocationListError
import com.brabefen.luna.windowactuators.model.settings.SaveDeviceLocationError
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupCreateLocationViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Where in the house a device of a window actuator system is: the house's locations listed, and the one chosen
 * kept for the device (an empty id takes its location away).
 */
@HiltViewModel(assistedFactory = WADeviceLocationViewModelFactory::class)
class WADeviceLocationViewModel @AssistedInject constructor(
    @Assisted("houseId") private val houseId: String,
    @Assisted("systemId") private val systemId: String,
    @Assisted("deviceId") private val deviceId: String,
    @Assisted private val deviceType: AAEDeviceType,
    private val houseRepository: HouseRepository,
    private val settingsRepository: WindowActuatorSettingsRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        data class LocationsData(val customLocation: List<UniversalDeviceLocation>) : ViewState()
        object SaveHouseLocationSuccess : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /**
     * With no replay, only collectors subscribed at the moment of a save see it. The one-slot
     * buffer lets emit go on without waiting for a slow collector.
     */
    private val _changeSavedSuccessfully = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changeSavedSuccessfully: SharedFlow<Unit> = _changeSavedSuccessfully

    /**
     * The last loaded locations; saves resolve their ids here, so a save made before
     * getDeviceLocations, or after clearCache, finds nothing.
     */
    private var locations: List<UniversalDeviceLocation> = emptyList()

    fun getDeviceLocations() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_device_locations")
        viewModelScope.launch(dispatcher) {
            // AuResult is matched as Success or Failure only. On Failure, the list kept from an
            // earlier load is left as it was.
            _viewState.value = when (val result = houseRepository.getLocationsInHouse(houseId)) {
                is AuResult.Success -> {
                    locations = result.value.mapNotNull { WASetupCreateLocationViewModel.locationOf(it) }
                    ViewModelResult.Success.forEvent(ViewState.LocationsData(locations))
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("loading the locations failed", LocationListError(result.error.message))
            }
        }
    }

    /** The device is put at the house's location [locationId]; an empty id puts it nowhere. */
    fun saveHouseLocationForHouseId(locationId: String) {
        // Any id not in the list, the empty id included, gives null. With locations "a" and "b"
        // loaded, "c" is saved as no location, just like "".
        val location = locations.firstOrNull { it.locationId == locationId }
        _viewState.value = ViewModelResult.Processing.forEvent("save_device_location")
        viewModelScope.launch(dispatcher) {
            when (val result = settingsRepository.setDeviceLocation(systemId, deviceId, deviceType, location)) {
                is AuResult.Failure -> _viewState.value =
                    ViewModelResult.Failure.forEvent("saving the location failed", SaveDeviceLocationError(result.error.message))
                is AuResult.Success -> {
                    // The state is set before the event is emitted, so a collector reacting to the
                    // event already finds SaveHouseLocationSuccess.
                    _viewState.value = ViewModelResult.Success.forEvent(ViewState.SaveHouseLocationSuccess)
                    _changeSavedSuccessfully.emit(Unit)
                }
            }
        }
    }

    /** The screen is left: the next one starts from the beginning. */
    fun clearCache() {
        locations = emptyList()
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }
}
