package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers

/** Makes the compatible-locks view model for a module's serial number or universal device id. */
class ModuleCompatibleLocksViewModelFactory(
    private val moduleSerialNumber: String?,
    private val universalDeviceId: String?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ModuleCompatibleLocksViewModel(
            moduleSerialNumber,
            universalDeviceId,
            Dispatchers.IO,
            ModuleCompatibleLocksRepository(),
        ) as T
}
