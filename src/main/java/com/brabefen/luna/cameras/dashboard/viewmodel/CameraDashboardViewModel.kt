/*
 * Holds the camera dashboard state for one selected house and moves it through Loading, Failure
 * and Success. loadCamerasForHouse records the house and reads cached doorbells from the database.
 * It can also refresh them from the API, then publishes the result. Finally it pre-warms stream
 * controllers for online cameras when microphone permission is granted. updateHouseCameras
 * re-fetches from the API, while listenForPubnubCameraUpdates feeds the Success camera list into a
 * status listener and patches each reported camera back into the state.
 */
package com.brabefen.luna.cameras.dashboard.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.cameras.dashboard.CameraStatusListener
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel.CameraDashboardViewState.Failure
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel.CameraDashboardViewState.Loading
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel.CameraDashboardViewState.Success
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.system.videostream.DoorbellStreamController
import com.brabefen.luna.system.videostream.DoorbellStreamServices
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.replace
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@HiltViewModel
class CameraDashboardViewModel @Inject constructor(
    private val dispatcher: CoroutineDispatcher,
    private val doorbellRepository: DoorbellRepository,
    private val doorbellStreamServices: DoorbellStreamServices,
    private val application: Application
) : AndroidViewModel(application) {

    /**
     * Set by loadCamerasForHouse; filterCamerasByHouse compares houseID against it, and while it
     * is null updateHouseCameras returns at once.
     */
    private var selectedHouseId: String? = null
    /**
     * Null until a pre-warm completes, then replaced wholesale, so ensureKvsConnect reaches only
     * the controllers from the latest pre-warm.
     */
    private var streamControllers: List<DoorbellStreamController>? = null

    private val _viewState = MutableStateFlow<CameraDashboardViewState>(Loading)
    val cameraDashboardViewState: StateFlow<CameraDashboardViewState> = _viewState.asStateFlow()

    private val cameraStatusListener = CameraStatusListener(doorbellRepository)

    sealed interface CameraDashboardViewState {
        object Loading : CameraDashboardViewState
        data class Failure(val error: Throwable) : CameraDashboardViewState
        // lastUpdate is stamped when a Success is built; copy keeps the old stamp unless a new one
        // is passed.
        data class Success(
            val cameras: List<Doorbell>,
            val isRefreshing: Boolean = false,
            val showRefreshIcon: Boolean = true,
            val lastUpdate: Instant = Instant.now()
        ) : CameraDashboardViewState
    }

    /**
     * Controller requests for online cameras run concurrently and are awaited together, and null
     * controllers are dropped. For example, with three cameras, two online and one controller
     * null, a single controller is stored and set to keep its KVS connection.
     */
    private suspend fun preWarmConnections(cameras: List<Doorbell>) {
        cameras.filter { it.isOnline }
            .map { camera ->
                logger.info("Pre-warming connection for camera: ${camera.name}")
                viewModelScope.async {
                    doorbellStreamServices.getController(camera, application).await()
                }
            }.awaitAll().filterNotNull().also {
                streamControllers = it
                ensureKvsConnect(true)
            }
    }

    /**
     * Does nothing when no pre-warm has finished yet.
     */
    internal fun ensureKvsConnect(keepKvsConnected: Boolean) {
        streamControllers?.forEach {
            it.setKeepKvsConnected(keepKvsConnected)
        }
    }

    /**
     * On success the API list is narrowed to the selected house and each camera is queued for a
     * database write. On failure the result is an empty list, which callers treat as nothing
     * loaded.
     */
    private suspend fun fetchHouseCameras(): List<Doorbell> =
        doorbellRepository
            .getDoorbellsMine()
            .mapBoth({ cameraList -> saveCameras(cameraList.value) }, ::emptyOnFailure)

    private fun filterCamerasByHouse(cameras: Collection<Doorbell>): List<Doorbell> =
        cameras.filter { it.houseID == selectedHouseId }.sortedBy { it.name }

    private suspend fun cleanUpAbortedOnboarding(context: Context) =
        doorbellRepository.cleanUpAbortedOnboarding(context)

    /**
     * Compares distinct, sorted channel sets, so reordering, duplicates or status changes alone do
     * not count as different; [b, a, a] equals [a, b].
     */
    private fun hasSameChannels(old: List<Doorbell>, new: List<Doorbell>) =
        old.map { it.channel }
            .distinct()
            .sorted() ==
                new.map { it.channel }
                    .distinct()
                    .sorted()

    // --- SideEffect ----
    suspend fun listenForPubnubCameraUpdates(): SharedFlow<Doorbell> =
        cameraDashboardViewState
            .mapNotNull { it as? Success }
            .map { it.cameras }
            .distinctUntilChanged(::hasSameChannels)
            .let { cameraStatusListener.camerasPubnubUpdateListener(it) }
            .mapNotNull { camera ->
                updateCameraState(camera)
                // The lambda never returns null, so every camera from the listener is re-emitted;
                // the state update it launches runs on its own, so a subscriber may see the camera
                // before the state does.
                camera
            }
            .shareIn(viewModelScope, SharingStarted.WhileSubscribed())

    // --- SideEffect ----
    private fun updateCameraState(camera: Doorbell) = viewModelScope.launch(dispatcher) {
        // update can re-run this lambda; a non-Success state aborts the whole coroutine with the
        // state untouched.
        _viewState.update { state ->
            if (state !is Success) {
                logger.error("Attempting to refresh cameras in a non success state")
                return@launch
            }
            // Swaps in the entry whose id matches the incoming camera.
            val cameras = state.cameras.replace(camera) { it.id == camera.id }
            state.copy(cameras = cameras, lastUpdate = Instant.now())
        }
    }

    // --- SideEffect ----
    fun loadCamerasForHouse(context: Context, houseId: String, reloadFromApi: Boolean = false) = viewModelScope.launch(dispatcher) {
        logger.info("loadCamerasForHouse $houseId")

        selectedHouseId = houseId

        // The flag lives in the companion object, so the cleanup runs at most once per process,
        // not once per ViewModel.
        if (!cleanUpDone) {
            cleanUpAbortedOnboarding(context)
            cleanUpDone = true
        }

        // First, always check the data from local database
        var cameras = doorbellRepository
            .doorbellsFromDB()
            .let { filterCamerasByHouse(it) }

        // The cached list is shown with the refresh indicator first, then replaced by the API
        // result; a failed fetch yields an empty list and so leads to Failure.
        if(reloadFromApi) {
            _viewState.update { Success(cameras = cameras, isRefreshing = true, showRefreshIcon = true) }
            cameras = fetchHouseCameras()
        }

        // An empty list, from the cache or the API, is reported as Failure rather than an empty
        // Success.
        if (cameras.isEmpty()) {
            _viewState.update { Failure(Exception("Cameras is empty")) }
        } else {
            _viewState.update {
                Success(
                    cameras,
                    isRefreshing = false
                )
            }
        }

        val micPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        logger.debug("has mic permission = $micPermission")
        // Without RECORD_AUDIO no controllers are created, and ensureKvsConnect stays a no-op.
        when (micPermission) {
            PackageManager.PERMISSION_GRANTED -> {
                preWarmConnections(cameras)
            }
        }
    }

    // --- SideEffect ----
    fun sendCameraWakeup(doorbellId: String?) = viewModelScope.launch {
        // A null id sends no wake-up request.
        doorbellId?.let {
            doorbellRepository.requestTCPWakeUp(it)
        }
    }

    // --- SideEffect ----
    fun updateHouseCameras(showRefreshIcon: Boolean = true) = viewModelScope.launch {
        if (selectedHouseId == null) return@launch

        // Refreshing is only allowed from Success; any other state exits without fetching.
        _viewState.update { state ->
            if (state !is Success) {
                logger.error("Attempting to refresh cameras in a non success state")
                return@launch
            }
            state.copy(isRefreshing = true, showRefreshIcon = showRefreshIcon)
        }

        logger.info("Updating cameras for user house")
        // Only a non-empty result replaces the state; an empty list, which is also what a failed
        // fetch returns, leaves the state as set above.
        fetchHouseCameras()
            .takeIf { it.isNotEmpty() }?.let { cameras ->
                logger.info("Successfully updated ${cameras.size} cameras!")
                // A fresh Success resets isRefreshing to false and showRefreshIcon to true, and
                // stamps lastUpdate.
                _viewState.update { Success(cameras) }
            }
    }

    /**
     * Database writes are started without waiting for them; the filtered list is returned at once.
     */
    private fun saveCameras(cameras: Collection<Doorbell>) =
        filterCamerasByHouse(cameras)
            .map { cam ->
                doorbellRepository.writeToDBAsync(cam)
                cam
            }

    private fun emptyOnFailure(failure: AuResult.Failure) = emptyList<Doorbell>()

    companion object {
        // Shared by every instance and never reset here.
        var cleanUpDone = false
        private val logger = LoggerFactory.getLogger(CameraDashboardViewModel::class.java)
    }
}
