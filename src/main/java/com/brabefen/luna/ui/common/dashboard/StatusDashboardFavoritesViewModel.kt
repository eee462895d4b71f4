/*
 * Holds the favorites-picking state for one house's status dashboard. Locks, cameras and security
 * areas passed in through the saved state are merged into one map keyed by id and exposed as a
 * flow. Selection is seeded from the stored favorites and then toggled by the UI. saveChanges
 * writes the currently selected entries back to the repository. Lock icon URLs are fetched
 * separately, one per lock, and published as a map keyed by lock id.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.dashboard.FavoriteRepository
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.ui.common.dashboard.data.Favorite
import com.brabefen.luna.utils.parallelMap
import com.brabefen.luna.utils.valueOrNull

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

@HiltViewModel
class StatusDashboardFavoritesViewModel @Inject constructor(
    handle: SavedStateHandle,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val favoriteRepository: FavoriteRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {
    /**
     * Building this view model without a houseId argument fails immediately.
     */
    val houseId: String = handle["houseId"] ?: throw IllegalArgumentException("missing HOUSE_ID")
    private val locks: List<FavoriteData> = handle["locks"] ?: emptyList()
    private val cameras: List<FavoriteData> = handle["cameras"] ?: emptyList()
    private val securityAreas: List<FavoriteData> = handle["securityAreas"] ?: emptyList()

    private val mutableLockIconUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val lockIconUrls: StateFlow<Map<String, String>> = mutableLockIconUrls.asStateFlow()
    private val mutableFavoritesState = MutableStateFlow<Map<String, FavoriteData>>(emptyMap())
    val favoritesState: StateFlow<Map<String, FavoriteData>> = mutableFavoritesState.asStateFlow()
    private var favoritesById: MutableMap<String, FavoriteData> = mutableMapOf()
    private val mutableInitiallySelectedFavorites = MutableStateFlow<List<FavoriteData>>(emptyList())
    val initiallySelectedFavorites: StateFlow<List<FavoriteData>> = mutableInitiallySelectedFavorites.asStateFlow()

    init {
        loadLockIconUrls()
        viewModelScope.launch(dispatcher) {
            // With the map plus operator, a later list overrides an earlier one on a shared id, so
            // a security area replaces a camera or lock with the same id.
            favoritesById = (locks.associateBy { it.id } + cameras.associateBy { it.id } + securityAreas.associateBy { it.id })
                .toMutableMap()
            mutableFavoritesState.value = favoritesById

            // collectLatest re-applies selection on every emission from the repository for the
            // lifetime of the view model scope.
            favoriteRepository.getFavoritesByHouse(houseId).collectLatest { favorites ->
                markFavoritesSelected(favorites)
            }
        }
    }

    private fun loadLockIconUrls(): Job = viewModelScope.launch(dispatcher) {
        // Locks without a serial contribute a null entry
        @Suppress("UNCHECKED_CAST")
        mutableLockIconUrls.value = locks.parallelMap(Dispatchers.IO) {
            // A serial is needed to query device resources, so no request is made for these locks.
            val serial = it.serial ?: return@parallelMap null to null
            logger.debug("getLockIconUrls get: $serial")
            // The URL stays null when the repository result has no value or carries no list icon;
            // if two locks share an id, associate keeps the later one.
            it.id to deviceResourceRepository.getDeviceResources(serial)
                .valueOrNull()?.mainImageUrls?.listIcon
        }.associate { it } as Map<String, String>
    }

    private fun markFavoritesSelected(favorites: List<Favorite>) {
        mutableFavoritesState.update { state ->
            state.toMutableMap().apply {
                favorites.forEach { fav ->
                    computeIfPresent(fav.id) { _, old ->
                        old.copy(selected = true)
                    }
                }
            }
        }
        mutableInitiallySelectedFavorites.update {
            // This reads the state after the update above, so it also includes any items the user
            // selected before this emission arrived.
            mutableFavoritesState.value.values.filter { it.selected }
        }
    }

    private fun setFavoriteSelection(fav: String, selection: Boolean) {
        mutableFavoritesState.update { state ->
            state.toMutableMap().apply {
                // An id not in the map leaves the state unchanged.
                computeIfPresent(fav) { _, old ->
                    old.copy(selected = selection)
                }
            }
        }
    }

    suspend fun saveChanges() {
        // Every currently selected entry is sent, including selections that were already stored;
        // the caller supplies the coroutine.
        val selectedFavorites = mutableFavoritesState.value.values.filter { it.selected }
        favoriteRepository.updateHouseFavorites(houseId, selectedFavorites)
    }

    fun selectFavorite(fav: String) = setFavoriteSelection(fav, true)
    fun unselectFavorite(fav: String) = setFavoriteSelection(fav, false)

    companion object {
        private val logger = LoggerFactory.getLogger(StatusDashboardFavoritesViewModel::class.java)
    }
}
