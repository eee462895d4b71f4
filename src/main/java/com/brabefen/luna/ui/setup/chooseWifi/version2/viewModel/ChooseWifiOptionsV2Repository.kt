/*
 * Forwards a lock's Wi-Fi options request to the cloud client and returns the client's result as
 * it comes.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel

import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils

/** Asks the cloud how a lock can be put on Wi-Fi. */
class ChooseWifiOptionsV2Repository(
    private val apiClient: BrabeFenAPIClientWrapper = BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI()),
) {
    /**
     * The lockId goes to the client unchanged; success or failure comes back as an AuResult rather
     * than as a thrown error.
     */
    suspend fun getWifiOptions(lockId: String): AuResult<ChooseWifiOptionsModel> = apiClient.getWifiOptions(lockId)
}
