/*
 * Drives the hub setup's location step for the house in houseId, which the caller sets before
 * calling getDeviceLocations. Locations are loaded through the repository and parsed with
 * WASetupCreateLocationViewModel.locationOf, so entries without an id are dropped. Choosing a
 * location emits it, or a failure when none is chosen, and going back counts the user's houses to
 * decide where to return. Banner state lives in a separate flow, which only clearBannerState
 * writes here.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.ui.common.universal.location.BannerState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.LocationListError
import com.brabefen.luna.windowactuators.model.setup.SaveDeviceLocationError
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The hub setup's location step: the chosen house's locations listed, one chosen for the hub
 * (required), and back to the house choice when the user has several houses.
 */
@HiltViewModel
class WASetupDeviceLocationViewModel @Inject constructor(
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        object BackToChooseHouseScreen : ViewState()
        object BackToPreviousScreen : ViewState()
        data class LocationsData(val customLocation: List<UniversalDeviceLocation>) : ViewState()
        data class LocationsDataSelected(val selectedLocation: UniversalDeviceLocation?) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forInitialization(ViewState.Initialization))
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    private val _bannerState = MutableStateFlow(BannerState.NO_BANNER)
    val bannerState: StateFlow<BannerState> = _bannerState

    /**
     * Public and set by the caller; while it is null, getDeviceLocations does nothing.
     */
    var houseId: String? = null

    fun getDeviceLocations() {
        val house = houseId ?: return
        // Processing is shown only once a house is known, so a missing house leaves the last state
        // in place.
        _viewState.value = ViewModelResult.Processing.forEvent("get_device_locations")
        viewModelScope.launch(dispatcher) {
            // A failure carries the repository error's message inside a LocationListError.
            _viewState.value = when (val result = houseRepository.getLocationsInHouse(house)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(
                    ViewState.LocationsData(result.value.mapNotNull { WASetupCreateLocationViewModel.locationOf(it) })
                )
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("loading the locations failed", LocationListError(result.error.message))
            }
        }
    }

    /** The hub's location is kept for its registration; without one the setup can't go on. */
    fun continueWithHouseLocation(location: UniversalDeviceLocation?) {
        _viewState.value = if (location == null) {
            // A null choice fails with SaveDeviceLocationError instead of emitting an empty
            // selection.
            ViewModelResult.Failure.forEvent("no location chosen", SaveDeviceLocationError("no location chosen"))
        } else {
            ViewModelResult.Success.forEvent(ViewState.LocationsDataSelected(location))
        }
    }

    fun handleBack() {
        viewModelScope.launch(dispatcher) {
            // A failed house list counts as no houses, so the user goes to the previous screen.
            // Only more than one house leads back to the house choice: two houses give
            // BackToChooseHouseScreen.
            val houses = (houseRepository.getHouseList() as? AuResult.Success)?.value.orEmpty()
            _viewState.value = ViewModelResult.Success.forEvent(
                if (houses.size > 1) ViewState.BackToChooseHouseScreen else ViewState.BackToPreviousScreen
            )
        }
    }

    fun clearBannerState() {
        _bannerState.value = BannerState.NO_BANNER
    }

    fun reset() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Initialization)
    }
}
