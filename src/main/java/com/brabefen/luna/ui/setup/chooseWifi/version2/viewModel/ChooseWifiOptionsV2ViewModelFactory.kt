/*
 * Declares the Dagger-built creation hook for the version 2 Wi-Fi options view model, which takes
 * the lock id and a repository.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface ChooseWifiOptionsV2ViewModelFactory {
    /**
     * Leaving repository out builds a new ChooseWifiOptionsV2Repository, with its default API
     * client, on each call.
     */
    fun create(
        lockID: String?,
        repository: ChooseWifiOptionsV2Repository = ChooseWifiOptionsV2Repository(),
    ): ChooseWifiOptionsV2ViewModel
}
