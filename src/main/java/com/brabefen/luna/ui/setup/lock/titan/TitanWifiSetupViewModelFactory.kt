package com.brabefen.luna.ui.setup.lock.titan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.model.Lock

/** Makes the [TitanWifiSetupViewModel] of the lock being put on Wi-Fi. */
class TitanWifiSetupViewModelFactory(private val lock: Lock?) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TitanWifiSetupViewModel(lock) as T
}
