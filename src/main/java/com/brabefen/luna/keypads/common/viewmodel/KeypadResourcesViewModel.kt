package com.brabefen.luna.keypads.common.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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

/**
 * This is the [ViewModel] responsible for obtaining the product image from the backend and making it accessible to the UI.
 * This will be used to retrieve the various URLs that will be used for the media that will be displayed
 *
 * @param dispatcher This is the [CoroutineDispatcher] to be used to launch the coroutines of [viewModelScope]
 * @param deviceResourceRepository This is the repo responsible for retrieving the required URLs for the media
 * @param keypadSerialNumber This is the keypad serial number that would be used to get the URLs for it
 */
@HiltViewModel(assistedFactory = KeypadResourcesViewModelFactory::class)
class KeypadResourcesViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val deviceResourceRepository: DeviceResourceRepository,
    @Assisted private val keypadSerialNumber: String
): ViewModel() {
    /**
     * Holds the empty string until a successful lookup, and keeps it on failure.
     */
    private val mutableProductImageUrl: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * This is the public variant of the [mutableProductImageUrl]. This will be made available to the UI
     * to obtain the URL
     */
    val productImageUrl: StateFlow<String> = mutableProductImageUrl.asStateFlow()

    init {
        // Runs once per ViewModel instance on the injected IO dispatcher and is cancelled with
        // viewModelScope when the ViewModel is cleared.
        viewModelScope.launch(dispatcher) {
            // The keypad is looked up by serial number alone; the universal device id and host
            // hardware id are passed as null.
            deviceResourceRepository.getDeviceResourcesCoroutine(
                universalDeviceId = null,
                serialNumber = keypadSerialNumber,
                hostHardwareId = null)
                .let { result ->
                    when(result) {
                        is AuResult.Success -> {
                            // A missing mainImageUrls or productImage falls back to the empty
                            // string, so collectors never receive null.
                            mutableProductImageUrl.value = result.value.mainImageUrls?.productImage ?: ""
                        }
                        is AuResult.Failure -> {
                            // TODO Handle failures to retrieve the image
                        }
                    }
                }
        }
    }
}
