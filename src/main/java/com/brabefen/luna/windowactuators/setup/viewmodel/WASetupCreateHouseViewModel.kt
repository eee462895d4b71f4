/*
 * Checks and creates the user's house for the hub setup, reporting each outcome as an event in one
 * state flow. checkHouse tells whether any house exists, verifyHouseName validates while the user
 * types, and createHouse trims, validates again and calls the repository on the injected
 * dispatcher. A name that is too long, or empty in createHouse, gives
 * CreateHouseError.LengthError; repository failures give NetworkError.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.CreateHouseError
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The hub setup's house step when a house is created: the name checked, then the house made. */
@HiltViewModel
class WASetupCreateHouseViewModel @Inject constructor(
    private val houseRepository: HouseRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    companion object {
        /**
         * Limit in characters, checked by both verifyHouseName and createHouse.
         */
        const val MAX_HOUSE_NAME_LENGTH = 40
    }

    sealed class ViewState {
        object Initialization : ViewState()
        object HouseNameVerified : ViewState()
        data class HasHouse(val hasHouse: Boolean) : ViewState()
        data class CreateHouseData(val houseId: String, val houseName: String) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forInitialization(ViewState.Initialization))
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    private fun lengthError() {
        _viewState.value = ViewModelResult.Failure.forEvent("house name length", CreateHouseError.LengthError)
    }

    fun verifyHouseName(name: String) {
        // The name is neither trimmed nor checked for emptiness here, so an empty name still
        // verifies; createHouse is the stricter check. A 41-character name fails.
        if (name.length > MAX_HOUSE_NAME_LENGTH) return lengthError()
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.HouseNameVerified)
    }

    /** Whether the user has a house already (without one, the screen offers a name). */
    fun checkHouse() {
        viewModelScope.launch(dispatcher) {
            // An empty house list is still a success, reported as HasHouse(false).
            when (val result = houseRepository.getHouseList()) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(ViewState.HasHouse(result.value.isNotEmpty()))
                is AuResult.Failure -> _viewState.value = ViewModelResult.Failure.forEvent("loading the houses failed", CreateHouseError.NetworkError)
            }
        }
    }

    fun createHouse(name: String) {
        val houseName = name.trim()
        // Trimmed before both checks: "  Home  " is saved as "Home", and a name made only of
        // spaces is a length error.
        if (houseName.isEmpty() || houseName.length > MAX_HOUSE_NAME_LENGTH) return lengthError()
        // Processing is set before the launch so the screen shows progress at once; the coroutine
        // then replaces it with the outcome.
        _viewState.value = ViewModelResult.Processing.forEvent("create_house")
        viewModelScope.launch(dispatcher) {
            // When the server returns no name, the trimmed name the user typed is reported
            // instead.
            _viewState.value = when (val result = houseRepository.createHouse(houseName)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(ViewState.CreateHouseData(result.value.houseID, result.value.name ?: houseName))
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("creating the house failed", CreateHouseError.NetworkError)
            }
        }
    }

    fun reset() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Initialization)
    }
}
