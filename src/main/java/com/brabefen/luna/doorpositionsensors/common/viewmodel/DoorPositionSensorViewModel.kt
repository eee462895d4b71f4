/*
 * Loads the product image URL for one door position sensor and exposes it as a read-only state
 * flow. The fetch runs once, at construction, on the IO dispatcher inside the view model scope, so
 * clearing the view model cancels it.
 */
package com.brabefen.luna.doorpositionsensors.common.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Hilt builds this through the assisted factory below, so callers pass the serial number to create
 * instead of having it injected.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorViewModelFactory::class)
class DoorPositionSensorViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val deviceResourceRepository: DeviceResourceRepository,
    @Assisted private val doorPositionSensorSerialNumber: String
) : ViewModel() {
    /**
     * Starts as an empty string, which observers keep seeing while the fetch runs and after a
     * failed fetch.
     */
    private val productImageUrlState = MutableStateFlow<String>("")
    val productImageUrl: StateFlow<String> = productImageUrlState.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            when (val response = deviceResourceRepository.getDeviceResourcesCoroutine(
                UniversalDeviceId.RABJERG.value, doorPositionSensorSerialNumber, null
            )) {
                is AuResult.Success -> {
                    // A missing image map or a missing product image also becomes an empty string.
                    productImageUrlState.value = response.value.mainImageUrls?.productImage ?: ""
                }
                is AuResult.Failure -> {
                }
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
    }
}

@dagger.assisted.AssistedFactory
interface DoorPositionSensorViewModelFactory {
    fun create(doorPositionSensorSerialNumber: String): DoorPositionSensorViewModel
}
