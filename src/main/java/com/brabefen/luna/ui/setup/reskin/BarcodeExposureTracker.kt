/*
 * Wraps the barcode scanning screen in page tracking, with an exposure event for resume and a
 * duration event for stop. Each BarcodeScreen callback forwards a BarcodeScreenEvent to onEvent.
 * The back, manual entry and help callbacks also log an analytics event afterwards, while a
 * detected serial number only forwards its event. The last callback skips onEvent and moves the
 * controller straight to the generic serial number validation error route.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.common.qrscan.model.QRScanPageEvents
import com.brabefen.luna.analytics.setup.common.qrscan.model.QRScanPageEvents.QRScanPageBackClicked
import com.brabefen.luna.analytics.setup.common.qrscan.model.QRScanPageEvents.QRScanPageDuration
import com.brabefen.luna.analytics.setup.common.qrscan.model.QRScanPageEvents.QRScanPageEnterSerialNumberManuallyClick
import com.brabefen.luna.analytics.setup.common.qrscan.model.QRScanPageEvents.QRScanPageHelpMeFindQRCodeClicked
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorNavigation.BarcodeScreenEvent

class BarcodeExposureTracker(
    val onEvent: (BarcodeScreenEvent) -> Unit,
    val controller: NavHostController
    ){
@Composable


    fun content(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ){
        // A new exposure event object is built on each composition and handed to TrackPage.
        val pageExposure = QRScanPageEvents.QRScanPageExposure()
        TrackPage(
            trackEventOnResume = pageExposure,
            trackDurationEventOnStop = ::QRScanPageDuration,
            content = {

                BarcodeScreen(
                    { onEvent(BarcodeScreenEvent.RequestToReturnToPreviousScreen)
                        // Logged after onEvent, so the analytics call follows the navigation
                        // request.
                        DeviceSetupAnalytic.log(QRScanPageBackClicked())
                    },
                    { onEvent(BarcodeScreenEvent.RequestManualEntry)
                        DeviceSetupAnalytic.log(
                            QRScanPageEnterSerialNumberManuallyClick(it)
                        )
                    },
                    { onEvent(BarcodeScreenEvent.HelpFindQrCode(true))
                        DeviceSetupAnalytic.log(
                            QRScanPageHelpMeFindQRCodeClicked(it)
                        )
                    },
                    { onEvent(BarcodeScreenEvent.SerialnumberDetected(it)) },
                    {
                        // Navigates by route string on the controller directly, so the parent
                        // never receives an event for this error path.
                        controller.navigate("ERROR_VALIDATING_SERIAL_NUMBER_GENERIC")
                    }
                )
            }
        )
    }
}
