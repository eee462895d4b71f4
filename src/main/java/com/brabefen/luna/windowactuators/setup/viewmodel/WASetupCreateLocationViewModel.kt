/*
 * Validates and creates a named location in a house for the hub setup. setHouseId must come first:
 * it stores the house and loads the names already used there, which the duplicate check compares
 * against. verifyLocationName checks while the user types; createNewLocation trims, checks again
 * and asks the repository to create the location, whose reply is parsed back into an id. Outcomes
 * reach the screen through one state flow.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.SetCustomLocationError
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A new location in the chosen house for the hub: a name not too long and not taken, then created. */
@HiltViewModel
class WASetupCreateLocationViewModel @Inject constructor(
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    companion object {
        const val MAX_LOCATION_NAME_LENGTH = 40

        /** A location as the server lists it. */
        fun locationOf(json: JsonObject): UniversalDeviceLocation? {
            // Accepts either spelling of the id key; without one, the entry is dropped as null. A
            // missing name becomes empty.
            val id = json.get("locationID") ?: json.get("locationId") ?: return null
            return UniversalDeviceLocation(id.asString, json.get("locationName")?.asString.orEmpty())
        }
    }

    sealed class ViewState {
        object Initialization : ViewState()
        object LocationVerified : ViewState()
        data class CustomLocationSelected(val locationId: String, val locationName: String) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forInitialization(ViewState.Initialization))
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    private var houseId: String? = null
    private var existingNames: List<String> = emptyList()

    fun setHouseId(id: String) {
        houseId = id
        viewModelScope.launch(dispatcher) {
            val result = houseRepository.getLocationsInHouse(id)
            // Loaded in the background. Until it finishes, or if it fails, the list stays empty
            // and no duplicate is found.
            if (result is AuResult.Success) existingNames = result.value.mapNotNull { locationOf(it)?.locationName }
        }
    }

    private fun check(name: String): SetCustomLocationError? = when {
        name.length > MAX_LOCATION_NAME_LENGTH -> SetCustomLocationError.LengthError
        // Compared case-insensitively with the trimmed name: with "Kitchen" taken, " kitchen " is
        // a duplicate. The length check above uses the name as given.
        existingNames.any { it.equals(name.trim(), ignoreCase = true) } -> SetCustomLocationError.DuplicateError
        else -> null
    }

    fun verifyLocationName(name: String) {
        val error = check(name)
        _viewState.value = if (error != null) ViewModelResult.Failure.forEvent("location name", error)
        else ViewModelResult.Success.forEvent(ViewState.LocationVerified)
    }

    fun createNewLocation(name: String) {
        val locationName = name.trim()
        // A name that is empty after trimming is reported as a length error, since check alone
        // lets it through.
        val error = if (locationName.isEmpty()) SetCustomLocationError.LengthError else check(locationName)
        if (error != null) {
            _viewState.value = ViewModelResult.Failure.forEvent("location name", error)
            return
        }
        // Without a house from setHouseId, the call ends here with no state change.
        val house = houseId ?: return
        _viewState.value = ViewModelResult.Processing.forEvent("set_custom_device_location")
        viewModelScope.launch(dispatcher) {
            _viewState.value = when (val result = houseRepository.createLocationInHouse(house, AddHouseLocationRequest(locationName))) {
                is AuResult.Success -> {
                    val location = locationOf(result.value)
                    // The reported name is the trimmed input, not the server's. A reply whose id
                    // can't be read is reported as a failure.
                    if (location != null) ViewModelResult.Success.forEvent(ViewState.CustomLocationSelected(location.locationId, locationName))
                    else ViewModelResult.Failure.forEvent("the new location has no id", IllegalStateException("no location id"))
                }
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("creating the location failed", result.error)
            }
        }
    }
}
