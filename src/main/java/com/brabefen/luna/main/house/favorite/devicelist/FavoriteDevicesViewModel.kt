/*
 * Loads a house's devices and its favorites into one state flow, lets the user change which
 * devices are selected, and saves that selection back through the repository. Creating the
 * ViewModel starts a load: devices are fetched first and grouped into items, and then the
 * favorites list fills both the original and the current selection sets. The toggle methods change
 * only the current set, and a successful save copies it into the original set. Repository calls
 * run on the injected IO dispatcher inside viewModelScope, and every state change goes through
 * update on the single mutable flow.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.main.house.favorite.model.FavoriteContent
import com.brabefen.luna.model.house.HouseDeviceItem
import com.brabefen.luna.model.house.HouseDevicesRequest
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import javax.inject.Inject

@HiltViewModel
class FavoriteDevicesViewModel @Inject constructor(
    @IODispatcher private val mWorkerDispatcher: CoroutineDispatcher,
    private val houseRepository: HouseRepository,
    private val savedStateHandle: SavedStateHandle,
    private val favoriteDevicesGroupingUseCase: FavoriteDevicesGroupingUseCase,
) : ViewModel() {

    /**
     * Holds all screen state. Each change is a copy made inside update, which retries until its
     * compare-and-set succeeds, so changes from concurrent coroutines are not lost.
     */
    private val mutableUiState = MutableStateFlow(FavoriteDevicesUiState())

    /**
     * Typed as StateFlow so readers get the current state without the mutating API.
     */
    val uiState: StateFlow<FavoriteDevicesUiState> = mutableUiState

    // House id passed in through the saved state, empty when missing
    private val houseIdLazy by lazy {
        savedStateHandle.get<String>("com.brabefen.house_extras_key") ?: ""
    }

    /**
     * Starts the first load as soon as the ViewModel is created. The returned Job is not kept
     * here.
     */
    init {
        getHouseDevices()
    }

    private fun getHouseId(): String {
        return houseIdLazy
    }

    /**
     * Returns the launched Job so a caller can wait for a reload or cancel it. Each run clears
     * isError and sets isLoading before fetching.
     */
    fun getHouseDevices(): Job {
        return viewModelScope.launch(mWorkerDispatcher) {
            mutableUiState.update { it.copy(isLoading = true, isError = false) }
            val result = houseRepository.getHouseDevices(getHouseId())
            try {
                when (result) {
                    is AuResult.Failure -> {
                        val ex = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                        )
                        // If the device fetch fails, loading ends with isError set and favorites
                        // are never requested.
                        mutableUiState.update { it.copy(isLoading = false, isError = true) }
                        ViewModelResult.Failure(ex)
                    }

                    is AuResult.Success -> {
                        // Favorites are fetched only after devices succeed. The items are stored
                        // before the favorites result is checked, so the device list still shows
                        // if favorites fail.
                        val favoriteDevicesResult = houseRepository.getHouseFavoriteDevices(getHouseId())
                        // A null device list becomes an empty list, so the grouping use case
                        // always receives a list.
                        mutableUiState.update {
                            it.copy(
                                items = favoriteDevicesGroupingUseCase(result.value.devices ?: emptyList()),
                                isLoading = false,
                            )
                        }
                        val favoriteDevicesViewModelResult = try {
                            when (favoriteDevicesResult) {
                                is AuResult.Failure -> {
                                    val ex = ViewModelException(
                                        OperationType.EVENT,
                                        favoriteDevicesResult.error,
                                        DefaultSupplementalErrorCodeMapper(favoriteDevicesResult.error),
                                    )
                                    // If favorites fail, the items stay loaded and only the dialog
                                    // flag is raised, which keepEditingWhenLoadError clears. Both
                                    // selection sets keep their previous values, which are empty
                                    // on a first load.
                                    mutableUiState.update { it.copy(showLoadErrorDialog = true) }
                                    ViewModelResult.Failure(ex)
                                }

                                is AuResult.Success -> {
                                    // Null ids are dropped and duplicates collapse. For example,
                                    // ids [a, null, a, b] give {a, b}, and a null list gives an
                                    // empty set.
                                    val favoriteDeviceIds = favoriteDevicesResult.value.devices
                                        ?.mapNotNull { it.deviceId }
                                        ?.toSet() ?: emptySet()
                                    // Both sets start out equal, and they differ only after
                                    // toggles until a save succeeds.
                                    mutableUiState.update {
                                        it.copy(
                                            originalSelectedDeviceIds = favoriteDeviceIds,
                                            currentSelectedDeviceIds = favoriteDeviceIds,
                                        )
                                    }
                                    ViewModelResult.Success(OperationType.EVENT, Unit)
                                }
                            }
                        } catch (e: Exception) {
                            // An exception while handling favorites is treated like a favorites
                            // failure: it shows the dialog, not the full error state.
                            val ex = ViewModelException(OperationType.EVENT, e, DefaultSupplementalErrorCodeMapper(e))
                            mutableUiState.update { it.copy(showLoadErrorDialog = true) }
                            ViewModelResult.Failure(ex)
                        }
                        // The favorites outcome is wrapped in a Success, so the device load counts
                        // as successful even when favorites failed.
                        ViewModelResult.Success(OperationType.EVENT, favoriteDevicesViewModelResult)
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown while handling the device result, including any from
                // the grouping use case, and ends loading in the error state.
                val ex = ViewModelException(OperationType.EVENT, e, DefaultSupplementalErrorCodeMapper(e))
                mutableUiState.update { it.copy(isLoading = false, isError = true) }
                ViewModelResult.Failure(ex)
            }
        }
    }

    fun hideBanner() {
        mutableUiState.update { it.copy(showErrorBanner = false, showSuccessBanner = false) }
    }

    fun keepEditingWhenLoadError() {
        mutableUiState.update { it.copy(showLoadErrorDialog = false) }
    }

    /**
     * Runs on the IO dispatcher. isSaving is set before the state is read for the request.
     */
    fun saveFavoriteDevices() {
        viewModelScope.launch(mWorkerDispatcher) {
            mutableUiState.update { it.copy(isSaving = true) }
            // Items and selection are read once here, so toggles made while the save runs are not
            // part of the request.
            val currentItems = uiState.value.items
            val selectedDevicesSet = uiState.value.currentSelectedDeviceIds
            // Only listed FavoriteContent items whose ids are selected are sent, in item order.
            // For example, items a, b, c with selection {c, x} send only c.
            val request = HouseDevicesRequest(
                currentItems.filterIsInstance<FavoriteContent>()
                    .filter { selectedDevicesSet.contains(it.deviceId) }
                    .map {
                        HouseDeviceItem(it.deviceId, it.universalDeviceId)
                    },
            )
            val result = houseRepository.updateHouseFavoriteDevices(getHouseId(), request)
            try {
                when (result) {
                    is AuResult.Failure -> {
                        val ex = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                        )
                        logger.error("Failed to update favorite devices", ex)
                        // On failure the original set is kept, so it still differs from the
                        // current selection.
                        mutableUiState.update { it.copy(isSaving = false, showErrorBanner = true) }
                        ViewModelResult.Failure(ex)
                    }

                    is AuResult.Success -> {
                        // The original set becomes the whole selection snapshot taken at the start
                        // of the save, not only the ids that were sent.
                        mutableUiState.update {
                            it.copy(
                                isSaving = false,
                                showSuccessBanner = true,
                                originalSelectedDeviceIds = selectedDevicesSet,
                            )
                        }
                        ViewModelResult.Success(OperationType.EVENT, Unit)
                    }
                }
            } catch (e: Exception) {
                val ex = ViewModelException(OperationType.EVENT, e, DefaultSupplementalErrorCodeMapper(e))
                logger.error("Failed to update favorite devices", ex)
                mutableUiState.update { it.copy(isSaving = false, showErrorBanner = true) }
                ViewModelResult.Failure(ex)
            }
        }
    }

    /**
     * Runs on the caller's thread and only reads and updates state, with no repository call.
     */
    fun toggleSelectAllDevices() {
        val currentSelectedDeviceIds = mutableUiState.value.currentSelectedDeviceIds
        val currentItems = uiState.value.items
        val allDevicesIds = currentItems.filterIsInstance<FavoriteContent>().map {
            it.deviceId
        }
        // Listed ids are checked against the selection: with 3 devices and 2 selected, all 3 become
        // selected; with all 3 selected, the selection is cleared.
        if (!currentSelectedDeviceIds.containsAll(allDevicesIds)) {
            mutableUiState.update {
                it.copy(currentSelectedDeviceIds = allDevicesIds.toSet())
            }
        } else {
            mutableUiState.update { it.copy(currentSelectedDeviceIds = emptySet()) }
        }
    }

    fun toggleSelectDevice(deviceId: String) {
        // Works on a copy so the set held in the current state is not changed in place. Toggling
        // the same id twice restores the previous selection.
        val currentSelectedDeviceIds = mutableUiState.value.currentSelectedDeviceIds.toMutableSet()
        if (currentSelectedDeviceIds.contains(deviceId)) {
            currentSelectedDeviceIds.remove(deviceId)
        } else {
            currentSelectedDeviceIds.add(deviceId)
        }
        mutableUiState.update { it.copy(currentSelectedDeviceIds = currentSelectedDeviceIds.toSet()) }
    }

    companion object {
        /**
         * The logger is named after the class's simple name.
         */
        private val logger =
            LoggerFactory.getLogger(FavoriteDevicesViewModel::class.java.simpleName)
    }
}
