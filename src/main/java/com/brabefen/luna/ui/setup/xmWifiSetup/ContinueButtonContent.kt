/*
 * Renders the primary continue button for the Wi-Fi choice screen. A click logs the choose-Wi-Fi
 * continue event and then passes the network name currently held in selectedWifi to onContinue,
 * while enabledState decides whether the button can be pressed.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

private class ContinueButtonContent(
    private val onContinue: (String) -> Unit,
    private val selectedWifi: MutableState<String>,
    private val enabledState: State<Boolean>
) {
    @Composable
    fun ContinueButton() {
        // The remembered click lambda reads selectedWifi.value at click time, so a newer selection
        // is sent without the lambda being rebuilt.
        PelneTroPrimaryButton(
            title = stringResource(CONTINUE_BUTTON_TEXT),
            enabled = enabledState.value,
            onClick = remember(onContinue, selectedWifi) { { LockSetupAnalytic.log(WifiModulePageEvent.ChooseWifiPageClickContinue()) ; onContinue(selectedWifi.value) } }
        )
    }

    companion object {
        private const val CONTINUE_BUTTON_TEXT = 2132082946
    }
}
