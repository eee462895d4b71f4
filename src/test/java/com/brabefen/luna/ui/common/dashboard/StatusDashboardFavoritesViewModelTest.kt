/*
 * Checks StatusDashboardFavoritesViewModel, built from a SavedStateHandle that holds the house id
 * and the candidate locks and security areas. The favourites already stored for the house come up
 * in initiallySelectedFavorites. selectFavorite and unselectFavorite change the ticks, and
 * saveChanges writes the ticked set to FavoriteRepository for that house. Dispatchers.Unconfined
 * runs the view model's coroutines on the calling thread until their first suspension.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.lifecycle.SavedStateHandle
import com.brabefen.luna.database.dashboard.FavoriteRepository
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.ui.common.dashboard.FavoriteData.FavoriteType
import com.brabefen.luna.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The add-favourites picker of a house: stored favourites come up ticked, and saving stores the ticked ones. */
@RunWith(RobolectricTestRunner::class)
class StatusDashboardFavoritesViewModelTest {

    private val front = FavoriteData(FavoriteType.LOCK, "lock-1", "Front door")
    private val area = FavoriteData(FavoriteType.AREA, "area-1", "Garage", locationName = "Garage")

    private fun viewModel(repository: FavoriteRepository, state: Map<String, Any?>) =
        StatusDashboardFavoritesViewModel(SavedStateHandle(state), DeviceResourceRepository(), repository, Dispatchers.Unconfined)

    @Test
    fun storedFavouritesComeUpTickedAndSavingStoresTheTickedOnes() {
        val repository = FavoriteRepository()
        // Only the area is stored beforehand, so only it should come up ticked.
        runBlocking { repository.updateHouseFavorites("house-1", listOf(area)) }
        val viewModel = viewModel(repository, mapOf("houseId" to "house-1", "locks" to arrayListOf(front), "securityAreas" to arrayListOf(area)))
        // The stored favourites arrive asynchronously, so the test waits for them before reading.
        waitUntil(1000, 10) { viewModel.initiallySelectedFavorites.value.isNotEmpty() }
        assertEquals(listOf("area-1"), viewModel.initiallySelectedFavorites.value.map { it.id })

        viewModel.selectFavorite("lock-1")
        viewModel.unselectFavorite("area-1")
        // Ticking the lock and unticking the area leaves only lock-1 to save, and the repository
        // then holds exactly that.
        runBlocking { viewModel.saveChanges() }

        assertEquals(listOf("lock-1"), runBlocking { repository.getFavoritesByHouse("house-1").first() }.map { it.id })
    }

    @Test(expected = IllegalArgumentException::class)
    fun aPickerWithoutAHouseCannotBeMade() {
        // With no houseId in the saved state, the constructor throws IllegalArgumentException.
        viewModel(FavoriteRepository(), emptyMap())
    }
}
