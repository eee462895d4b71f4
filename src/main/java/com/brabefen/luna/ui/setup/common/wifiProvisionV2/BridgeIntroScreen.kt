/*
 * Shows the bridge introduction step of Wi-Fi provisioning as a single-button screen with a quit
 * option, and picks its heading and analytics events by whether the device supports 5 GHz. Each
 * button runs the caller's callback first, then logs its click event.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import provisioning.ProvisionEvents

@Composable
@Suppress("LongMethod")
fun BridgeIntroScreen(
    productImageUrl: String,
    supports5GHz: Boolean,
    onQuitClicked: () -> Unit,
    onContinueClicked: () -> Unit,
) {
    val context = LocalContext.current
    // The chosen heading is also passed as the analytics page name, so the tracked page matches
    // the text shown.
    val page = if (supports5GHz) {
        stringResource(id = R.string.setup_bridge_intro_title_5ghz)
    } else {
        stringResource(id = R.string.setup_bridge_intro_title)
    }

    // Both event variants are used through the same page-view, exit, quit and continue members, so
    // the rest of the screen is written once against provisionEvent.
    val provisionEvent = if (supports5GHz) {
        ProvisionEvents.BridgeIntroSupport5GHZEvent
    } else {
        ProvisionEvents.BridgeIntroNotSupport5GHZEvent
    }

    // Back presses are swallowed on this screen
    BackHandler { }

    TrackPage(
        trackEventOnResume = provisionEvent.pageViewEvent(page),
        trackDurationEventOnStop = { duration: Double -> provisionEvent.pageExitEvent(duration) }
    ) {
        // Continue logs its label through context.getString because the click lambda runs outside
        // composition, where the composable stringResource cannot be called.
        SingleButtonInformationScreen(
            title = stringResource(id = R.string.generic_setup_title),
            page = page,
            content = stringResource(id = R.string.generic_continue),
            imageModel = productImageUrl,
            isQuitButtonVisible = true,
            onQuitClick = {
                onQuitClicked()
                DeviceSetupAnalytic.log(provisionEvent.quitClickEvent)
            },
            onActionClick = {
                onContinueClicked()
                DeviceSetupAnalytic.log(provisionEvent.continueClickEvent.invoke(context.getString(R.string.generic_continue)))
            }
        )
    }
}
