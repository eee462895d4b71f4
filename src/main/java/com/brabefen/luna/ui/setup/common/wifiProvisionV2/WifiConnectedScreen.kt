/*
 * Shows a Wi-Fi connected confirmation with one continue button, and tracks analytics only when a
 * WifiConnectedTrackingEvent is given. With a null event, TrackPage gets null for both page-view
 * and exit tracking and continue logs nothing, so the screen also works without analytics.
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

@Composable
fun WifiConnectedScreen(
    productImageUrl: String,
    onContinueClicked: () -> Unit,
    event: WifiConnectedTrackingEvent? = null
) {
    val context = LocalContext.current
    // Back presses are swallowed on this screen
    BackHandler { }

    // The page-view event is built from the same string resource as the page heading below, read
    // with getString.
    val analyticDynamic = event?.pageViewEvent?.invoke(context.getString(R.string.wifi_connected_title))

    TrackPage(
        trackEventOnResume = analyticDynamic,
        trackDurationEventOnStop = event?.let {
            { d: Double -> event.pageExitEvent(d) }
        }
    ) {
        SingleButtonInformationScreen(
            title = stringResource(id = R.string.generic_setup_title),
            page = stringResource(id = R.string.wifi_connected_title),
            content = stringResource(id = R.string.generic_continue),
            imageModel = productImageUrl,
            onActionClick = {
                onContinueClicked()
                if (event != null) {
                    // The label is read through context.getString because this click lambda is not
                    // composable, so stringResource cannot be used here.
                    DeviceSetupAnalytic.log(event.continueClickEvent.invoke(context.getString(R.string.generic_continue)))
                }
            },
            isConnector = true
        )
    }
}
