/*
 * Shows the error screen for a failed XM Wi-Fi setup, with two variants: SSID_ERROR (network not
 * found) and every other error type (cannot connect). The error type picks the page analytics
 * events, the message text and the click events logged. Each button logs its event first and then
 * acts. Close opens a quit confirmation instead of quitting at once, and the system back action is
 * swallowed, so leaving goes through that dialog.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.CanNotConnectWifiPageDuration
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.CouldNotFindWifiPageDuration
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun XmWiFiSetupFailureScreen(
    type: ConfigXmWifiErrorType = ConfigXmWifiErrorType.SSID_ERROR,
    tryAgainClick: () -> Unit = {},
    getHelpClick: () -> Unit = {},
    quitClick: () -> Unit = {}
) {
    // Dialog visibility survives recomposition. Only the close click sets it true, and only cancel
    // resets it; quit goes straight to quitClick.
    val openQuitDialog = remember { mutableStateOf(false) }

    if (openQuitDialog.value) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitXmWifiSetup,
            onCancel = { openQuitDialog.value = false },
            onQuit = quitClick
        )
    }

    // Any type other than SSID_ERROR falls into the cannot-connect branch, so a new error type is
    // reported as a connection failure unless a case is added here and in each when below.
    val loggingEvent = when (type) {
        ConfigXmWifiErrorType.SSID_ERROR -> WifiModulePageEvent.CouldNotFindWifiPage(null)
        else -> WifiModulePageEvent.CanNotConnectWifiPage(null)
    }
    // Passes the duration event's constructor reference rather than an instance, so TrackPage
    // builds that event itself.
    val durationEventFactory = when (type) {
        ConfigXmWifiErrorType.SSID_ERROR -> ::CouldNotFindWifiPageDuration
        else -> ::CanNotConnectWifiPageDuration
    }
    TrackPage(loggingEvent, durationEventFactory) {
        val title = stringResource(id = R.string.setupError)
        val message = when (type) {
            ConfigXmWifiErrorType.SSID_ERROR -> stringResource(id = R.string.couldNotFindXMNetwork)
            else -> stringResource(id = R.string.canNotConnectWifi)
        }
        val troubleshootingTitle = stringResource(id = R.string.howToFindYourWiFi)
        val troubleshootingMessage = stringResource(id = R.string.passwordLocationRouters)
        // Keyed only on type because the lambda captures the remembered state object, which stays
        // the same across recompositions.
        val logCloseClick = remember(type) {
            {
                LockSetupAnalytic.log(
                    when (type) {
                        ConfigXmWifiErrorType.SSID_ERROR -> WifiModulePageEvent.CouldNotFindWifiPageClickClose
                        else -> WifiModulePageEvent.CanNotConnectWifiPageClickClose
                    }
                )
                openQuitDialog.value = true
            }
        }
        // Keying on tryAgainClick replaces the cached lambda when the caller passes a new
        // callback, so a stale callback is never invoked.
        val logTryAgainClick = remember(type, tryAgainClick) {
            {
                LockSetupAnalytic.log(
                    when (type) {
                        ConfigXmWifiErrorType.SSID_ERROR -> WifiModulePageEvent.CouldNotFindWifiPageClickTryAgain()
                        else -> WifiModulePageEvent.CanNotConnectWifiPageClickTryAgain()
                    }
                )
                tryAgainClick()
            }
        }
        val logGetHelpClick = remember(type, getHelpClick) {
            {
                LockSetupAnalytic.log(
                    when (type) {
                        ConfigXmWifiErrorType.SSID_ERROR -> WifiModulePageEvent.CouldNotFindWifiPageClickGetHelp()
                        else -> WifiModulePageEvent.CanNotConnectWifiPageClickGetHelp()
                    }
                )
                getHelpClick()
            }
        }
        ErrorScreen(
            title = title,
            message = message,
            showTopBar = false,
            onCancel = logCloseClick,
            onPrimaryButtonClick = logTryAgainClick,
            onSecondaryButtonClick = logGetHelpClick,
            subtitle = troubleshootingTitle,
            description = troubleshootingMessage
        )
    }

    // An empty handler consumes back presses while this screen is shown.
    BackHandler {
        // NO-OP to disable the back gesture
    }
}
