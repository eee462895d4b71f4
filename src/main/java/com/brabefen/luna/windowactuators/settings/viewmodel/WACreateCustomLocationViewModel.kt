/*
 * Lets the user name a new location for a house and creates it there. On creation the view model
 * loads the house's location names in the background. verifyLocationName checks a name as it is
 * typed, and checkForCustomLocation checks it again, trims it and sends the create request. Each
 * outcome lands in viewState as a Processing, Success or Failure event; clearJob drops a request
 * under way and reset returns the state to Initialization.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.SetCustomLocationError
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupCreateLocationViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A new location of house [houseId], named from a device's settings: a name not too long and not taken by
 * another of the house's locations, then created for the device to be put there.
 */
@HiltViewModel(assistedFactory = WACreateCustomLocationViewModelFactory::class)
class WACreateCustomLocationViewModel @AssistedInject constructor(
    @Assisted private val houseId: String,
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Initialization is the resting state and LocationVerified answers a name that passed
     * verifyLocationName. CustomLocationSelected carries the created location's id together with
     * the trimmed name that was sent.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        object LocationVerified : ViewState()
        data class CustomLocationSelected(val locationId: String, val locationName: String) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /**
     * Filled once by the load in init. Until that load finishes, or if it fails, the list stays
     * empty and no name counts as taken.
     */
    private var existingNames: List<String> = emptyList()
    private var job: Job? = null

    init {
        viewModelScope.launch(dispatcher) {
            val result = houseRepository.getLocationsInHouse(houseId)
            if (result is AuResult.Success) {
                // Entries for which locationOf gives no location are left out.
                existingNames = result.value.mapNotNull { WASetupCreateLocationViewModel.locationOf(it)?.locationName }
            }
        }
    }

    private fun check(name: String): SetCustomLocationError? = when {
        // Length is counted on the name as given, spaces included, while the duplicate test
        // compares the trimmed name with case ignored: with "Kitchen" taken, " kitchen " is a
        // DuplicateError.
        name.length > WASetupCreateLocationViewModel.MAX_LOCATION_NAME_LENGTH -> SetCustomLocationError.LengthError
        existingNames.any { it.equals(name.trim(), ignoreCase = true) } -> SetCustomLocationError.DuplicateError
        else -> null
    }

    fun verifyLocationName(name: String) {
        val error = check(name)
        // An empty name passes here; only checkForCustomLocation treats it as a LengthError.
        _viewState.value = if (error != null) ViewModelResult.Failure.forEvent("location name", error)
        else ViewModelResult.Success.forEvent(ViewState.LocationVerified)
    }

    /** Creates the location [name] in the house once the name passes the checks; a failed request is OtherError. */
    fun checkForCustomLocation(name: String) {
        val locationName = name.trim()
        // A name of only spaces trims to empty and fails as LengthError before any request is
        // made.
        val error = if (locationName.isEmpty()) SetCustomLocationError.LengthError else check(locationName)
        if (error != null) {
            _viewState.value = ViewModelResult.Failure.forEvent("location name", error)
            return
        }
        _viewState.value = ViewModelResult.Processing.forEvent("set_custom_device_location")
        job = viewModelScope.launch(dispatcher) {
            val result = houseRepository.createLocationInHouse(houseId, AddHouseLocationRequest(locationName))
            // A failed request and a success that locationOf can't read both end as OtherError
            // below.
            val location = (result as? AuResult.Success)?.let { WASetupCreateLocationViewModel.locationOf(it.value) }
            _viewState.value = if (location != null) {
                ViewModelResult.Success.forEvent(ViewState.CustomLocationSelected(location.locationId, locationName))
            } else {
                ViewModelResult.Failure.forEvent("creating the location failed", SetCustomLocationError.OtherError)
            }
        }
    }

    /** The screen is left: a creation still under way is dropped. */
    fun clearJob() {
        // Cancelling stops the coroutine at its next suspension point. It does not touch
        // viewState; reset is what restores that.
        job?.cancel()
        job = null
    }

    /** The screen is left: it starts over when opened again. */
    fun reset() {
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }
}
