package com.brabefen.luna.ui.common.universal.location.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.AddHouseLocationRequest
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The locations of one house (for a device, [deviceId], or for a device still to be set up): the
 * house's locations kept as loaded, and a new location created in the house.
 */
@HiltViewModel(assistedFactory = UniversalLocationViewModelFactory::class)
class UniversalLocationViewModel @AssistedInject constructor(
    @Assisted("houseId") private val houseId: String,
    @Assisted("deviceId") private val deviceId: String?,
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val _createHouseLocationViewState = MutableStateFlow<ViewModelResult<UniversalDeviceLocation>?>(null)
    /** The location being created: processing, created (success) or failed; null when nothing is pending. */
    val createHouseLocationViewState: StateFlow<ViewModelResult<UniversalDeviceLocation>?> = _createHouseLocationViewState

    /** The house's locations as last loaded. */
    var cachedHouseLocations: List<UniversalDeviceLocation> by mutableStateOf(emptyList())
        private set

    init {
        // Read off the main thread, kept on it: the list's state is made while a screen composes, and a write from
        // another thread before that composition is applied would be lost.
        viewModelScope.launch {
            val result = withContext(dispatcher) { houseRepository.getLocationsInHouse(houseId) }
            if (result is AuResult.Success) cachedHouseLocations = result.value.mapNotNull(::locationOf)
        }
    }

    private fun locationOf(json: JsonObject): UniversalDeviceLocation? {
        val id = json.get("locationID") ?: json.get("locationId") ?: return null
        return UniversalDeviceLocation(id.asString, json.get("locationName")?.asString.orEmpty())
    }

    fun createLocationInHouse(name: String) {
        val locationName = name.trim()
        if (locationName.isEmpty()) return
        _createHouseLocationViewState.value = ViewModelResult.Processing.forEvent("create_house_location")
        viewModelScope.launch {
            val result = withContext(dispatcher) { houseRepository.createLocationInHouse(houseId, AddHouseLocationRequest(locationName)) }
            _createHouseLocationViewState.value = when (result) {
                is AuResult.Success -> locationOf(result.value)?.let { location ->
                    cachedHouseLocations = cachedHouseLocations + location
                    ViewModelResult.Success.forEvent(location)
                } ?: ViewModelResult.Failure.forEvent("the new location has no id", IllegalStateException("no location id"))
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("creating the location failed", result.error)
            }
        }
    }

    /** The created location was handled: nothing is pending any more. */
    fun clearChangeSaved() {
        _createHouseLocationViewState.value = null
    }
}
