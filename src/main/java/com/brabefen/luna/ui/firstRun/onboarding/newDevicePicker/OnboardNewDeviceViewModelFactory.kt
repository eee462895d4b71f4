package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.ui.setup.reskin.usecase.ShowInstallationOptionalUseCase
import kotlinx.coroutines.Dispatchers

/** Makes the device picker's view model with the cloud's picker, loaded off the main thread. */
class OnboardNewDeviceViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        OnboardNewDeviceViewModel(OnboardNewDeviceRepository(), Dispatchers.IO, ShowInstallationOptionalUseCase()) as T
}
