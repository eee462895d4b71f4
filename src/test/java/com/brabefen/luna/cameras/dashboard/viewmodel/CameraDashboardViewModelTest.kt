/*
 * Tests the camera dashboard view model against cameras written to the app's database. The
 * repository and stream services are built lazily, after the app entry point is up. Loading a
 * house without reload shows only that house's cameras. A reload with the cloud server stopped
 * gives the failure state even when cameras are stored.
 */
package com.brabefen.luna.cameras.dashboard.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Injector
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel.CameraDashboardViewState
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.data.HouseRepo
import com.quabevan.BrabeFen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The camera dashboard shows the house's cameras from the database, and a failed cloud reload empties it. */
@RunWith(RobolectricTestRunner::class)
class CameraDashboardViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    // initAppEntryPoint brings the app (and its database) up before the repository is used.
    private val streamServices by lazy { Injector.initAppEntryPoint().doorbellStreamServices() }
    /**
     * Reading streamServices first forces the app entry point up before the repository is built.
     */
    private val repository by lazy {
        streamServices
        DoorbellRepository(
        BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()),
        HouseRepository(HouseRepo(BrabeFen.restClient()))
    )
    }

    /**
     * The view model is given the main dispatcher, so its loading runs on the main looper that
     * state drives.
     */
    private fun viewModel() =
        CameraDashboardViewModel(Dispatchers.Main, repository, streamServices, app)

    /**
     * The serial is built as "E1" plus the id, so each camera's serial is distinct.
     */
    private fun camera(id: String, house: String, name: String) =
        repository.writeToDB(Doorbell(DoorbellDto(serialNumber = "E1$id", doorbellID = id, firmwareVersion = null, name = name, houseID = house)))

    /**
     * Loads house H1 and returns the state once the load job is done.
     */
    private fun state(vm: CameraDashboardViewModel, reload: Boolean): CameraDashboardViewState {
        val job = vm.loadCamerasForHouse(app, "H1", reload)
        // The job runs on the main dispatcher, so the looper must be run until it completes.
        while (!job.isCompleted) ShadowLooper.idleMainLooper()
        return vm.cameraDashboardViewState.value
    }

    @Test
    fun showsOnlyTheHousesCamerasByName() {
        // D1 and D3 are in H1 and D2 is in H2. Only Porch and Garage belong to H1.
        camera("D1", "H1", "Porch")
        camera("D2", "H2", "Barn")
        camera("D3", "H1", "Garage")

        val shown = state(viewModel(), reload = false) as CameraDashboardViewState.Success
        // Garage comes first although it was stored last, so the list is sorted by name.
        assertEquals(listOf("Garage", "Porch"), shown.cameras.map { it.name })
    }

    @Test
    fun failedCloudReloadShowsTheFailure() {
        camera("D1", "H1", "Porch")
        // With the server stopped, a reload cannot reach the cloud.
        cloud.stop()

        // The stored camera does not rescue the failed reload: the state is Failure.
        assertTrue(state(viewModel(), reload = true) is CameraDashboardViewState.Failure)
    }
}
