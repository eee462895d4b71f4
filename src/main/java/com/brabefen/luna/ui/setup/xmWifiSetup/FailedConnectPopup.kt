/*
 * Shows the failed-to-connect alert and, on either button, logs a wifi module analytics event
 * before running the caller's cancel or retry callback.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent

class FailedConnectPopup(
    private val onCancel: () -> Unit,
    private val onRetry: () -> Unit
) {
    @Composable
    fun FailedConnectPopup() {
        // Failed to connect popup
        XmAlertDialog.Compose(XmAlertDialog.Type.FailedToConnectAlertDialog,
            { logCancelAndInvoke(onCancel) },
            { logRetryAndInvoke(onRetry) }
        )
    }

    private fun logCancelAndInvoke(action: () -> Unit) {
        LockSetupAnalytic.log(WifiModulePageEvent.FailedConnectDevicePopUpClickCancel())
        action.invoke()
    }

    private fun logRetryAndInvoke(action: () -> Unit) {
        LockSetupAnalytic.log(WifiModulePageEvent.FailedConnectDevicePopUpClickRetry())
        action.invoke()
    }
}
