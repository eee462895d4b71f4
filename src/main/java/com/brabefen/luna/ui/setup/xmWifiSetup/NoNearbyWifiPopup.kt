/*
 * Shows the no-nearby-wifi alert. Each button logs its analytics event before calling back, and
 * the enter-manually path also tells the caller why manual entry was opened.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent

class NoNearbyWifiPopup(
    private val onEnterManually: (XmManuallyInputEntranceType) -> Unit,
    private val onRetry: () -> Unit
) {
    @Composable
    fun NoNearbyWifiPopup() {
        // No nearby wifi popup
        XmAlertDialog.Compose(XmAlertDialog.Type.NoNearbyWifiAlertDialog,
            { logEnterManuallyAndInvoke(onEnterManually) },
            { logRetryAndInvoke(onRetry) }
        )
    }

    private fun logEnterManuallyAndInvoke(action: (XmManuallyInputEntranceType) -> Unit) {
        LockSetupAnalytic.log(WifiModulePageEvent.NoNearbyWifiPopUpClickEnterManually())
        // Tags the manual-entry request with NO_NEARBY_WIFI, the only entrance type this popup
        // ever sends.
        action.invoke(XmManuallyInputEntranceType.NO_NEARBY_WIFI)
    }

    private fun logRetryAndInvoke(action: () -> Unit) {
        LockSetupAnalytic.log(WifiModulePageEvent.NoNearbyWifiPopUpClickRetry())
        action.invoke()
    }
}
