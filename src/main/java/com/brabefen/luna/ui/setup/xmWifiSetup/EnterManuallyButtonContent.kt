/*
 * Renders a tertiary button whose click first logs the choose-Wi-Fi enter-manually analytics event
 * and then calls onEnterManually.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

private class EnterManuallyButtonContent(
    private val onEnterManually: (XmManuallyInputEntranceType) -> Unit
) {

    @Composable
    fun EnterManuallyButton() {
        // The click lambda is remembered with onEnterManually as its key, so it is recreated only
        // when that callback changes.
        PelneTroTertiaryButton(
            title = stringResource(ENTER_MANUALLY_BUTTON_TEXT),
            onClick = remember(onEnterManually) { { 
                LockSetupAnalytic.log(WifiModulePageEvent.ChooseWifiPageClickEnterManually())
                // The entrance type is fixed here, so this button always reports NO_SCAN_WIFI.
                onEnterManually(XmManuallyInputEntranceType.NO_SCAN_WIFI) 
            } }
        )
    }

    companion object {
        private const val ENTER_MANUALLY_BUTTON_TEXT = 2132082965
    }
}
