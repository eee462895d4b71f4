package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.setup.barcode2.models.CompatibleLocksModel
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils

/** Asks the cloud which of the user's locks a module (by its serial number or universal device id) fits. */
class ModuleCompatibleLocksRepository(
    private val apiClient: BrabeFenAPIClientWrapper = BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI()),
) {
    suspend fun fetchModuleCompatibleLocksResponse(moduleId: String): AuResult<List<CompatibleLocksModel>> =
        apiClient.getModuleCompatibleLocks(moduleId)
}
