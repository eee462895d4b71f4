/*
 * Keeps the empty houses screen's state in one StateFlow: the houses without devices, the ids
 * picked for deletion, and a deleting flag. Houses load at creation and again after every delete
 * pass, with the database read on the IO dispatcher. Screen actions either toggle a pick or start
 * a pass that deletes the picked houses one by one.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.House
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The user's houses that hold no device, and the ones picked for deletion; deleting removes each
 * picked house from the cloud and from the database.
 */
@HiltViewModel(assistedFactory = EmptyHouseViewModelFactory::class)
class EmptyHousesViewModel @AssistedInject constructor(
    @Assisted initialState: EmptyHousesUiState,
    private val houseRepository: HouseRepository,
) : ViewModel() {

    data class EmptyHousesUiState(
        val houses: List<House> = emptyList(),
        val selectedHouseIds: Set<String> = emptySet(),
        val isDeleting: Boolean = false,
    )

    private val state = MutableStateFlow(initialState)
    val uiState: StateFlow<EmptyHousesUiState> = state.asStateFlow()

    init {
        loadHouses()
    }

    fun onAction(action: EmptyHousesAction) {
        when (action) {
            is EmptyHousesAction.SelectHouse -> state.update {
                // This is a toggle: sending SelectHouse for the same id twice restores the earlier
                // selection.
                val selected = if (action.houseId in it.selectedHouseIds) it.selectedHouseIds - action.houseId
                else it.selectedHouseIds + action.houseId
                it.copy(selectedHouseIds = selected)
            }
            EmptyHousesAction.DeleteSelected -> deleteSelected()
        }
    }

    private fun loadHouses() {
        viewModelScope.launch {
            val houses = withContext(Dispatchers.IO) { houseRepository.housesFromDB().filter { it.isEmptyHouse() } }
            // Picks whose house is no longer listed are dropped, so only ids of houses still shown
            // stay picked.
            state.update { current ->
                current.copy(houses = houses, selectedHouseIds = current.selectedHouseIds.filterTo(HashSet()) { id -> houses.any { it.houseID == id } })
            }
        }
    }

    private fun deleteSelected() {
        val ids = state.value.selectedHouseIds
        // A call with nothing picked, or during a running pass, is ignored. ids is taken before
        // the pass, so picks made during it are not deleted in it.
        if (ids.isEmpty() || state.value.isDeleting) return
        state.update { it.copy(isDeleting = true) }
        viewModelScope.launch {
            // Each failure is logged and the loop moves on, so that id stays picked.
            for (id in ids) {
                when (val result = houseRepository.deleteHouse(id)) {
                    is AuResult.Success -> state.update { it.copy(selectedHouseIds = it.selectedHouseIds - id) }
                    is AuResult.Failure -> LOG.warn("Could not delete house {}", id, result.error)
                }
            }
            state.update { it.copy(isDeleting = false) }
            // Reloading drops the deleted houses from the list.
            loadHouses()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(EmptyHousesViewModel::class.java)
    }
}
