/*
 * Defines the QR scanner page's analytics events in device setup as a sealed hierarchy. Each
 * subclass fixes its own event id and name, and adds a duration, page-view or click contract, with
 * the page defaulting to the QR scanner page.
 */
package com.brabefen.luna.analytics.setup.common.qrscan.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.PageViewEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class QRScanPageEvents (
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.QRScannerPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    data class QRScanPageDuration(override val duration: Double) :
        QRScanPageEvents("200000101", "scanQRCodePageDuration"), DurationEvent

    data class QRScanPageExposure(override val description: String? = null) :
        QRScanPageEvents("200000100", "scanQRCodePage"), PageViewEvent

    data class QRScanPageBackClicked(override val button: String? = null) :
        QRScanPageEvents("200000104", "scanQRBackClick"), ClickEvent

    /**
     * Unlike the back click, the button label here has no default and must be passed, though null
     * is accepted.
     */
    data class QRScanPageEnterSerialNumberManuallyClick(override val button: String?) :
        QRScanPageEvents("200000102", "scanQREnterSerialNumberManuallyClick"), ClickEvent

    data class QRScanPageHelpMeFindQRCodeClicked(override val button: String?) :
        QRScanPageEvents("200000103", "scanQRHelpMeFindQRCodeClick"), ClickEvent

}
