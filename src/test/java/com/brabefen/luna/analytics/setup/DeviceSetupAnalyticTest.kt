/*
 * Checks that a page-view event logged through DeviceSetupAnalytic reaches the helper installed
 * with BaseAnalytic.init, carrying its event name, page name, scenario and description. The test
 * installs its own helper, which puts each logged event on a queue. The assertions then wait on
 * that queue, so they still work if logging is delivered off the calling thread.
 */
package com.brabefen.luna.analytics.setup

import android.os.Bundle
import com.brabefen.luna.analytics.BaseAnalytic
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.helper.AnalyticsHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A setup page's event reaches the analytics service with its page, scenario and description. */
@RunWith(RobolectricTestRunner::class)
class DeviceSetupAnalyticTest {

    /**
     * A blocking queue lets poll wait for the event instead of reading a list that may still be
     * empty.
     */
    private val logged = LinkedBlockingQueue<Pair<String, Bundle>>()

    @Test
    fun aSetupPageViewIsLoggedWithItsPageScenarioAndDescription() {
        // The helper must be installed before log is called, or the event goes to whichever helper
        // was installed before.
        BaseAnalytic.init(object : AnalyticsHelper {
            override fun logEvent(name: String, params: Bundle) {
                logged.add(name to params)
            }

            // User properties are ignored; only logged events are checked.
            override fun setUserProperty(name: String, value: String) = Unit
        })

        DeviceSetupAnalytic.log(object : Event.PageViewEvent {
            override val page = DeviceSetupPages.QRScannerPage
            override val id = "300001"
            override val name = "scan page view"
            override val description = "Scan the code on the lock"
            override val customAttr = mutableMapOf<EventTrackingCustomizeAttributeKey, Any>()
        })

        // poll gives null after five seconds, and the !! turns a missing event into a test
        // failure.
        val (name, params) = logged.poll(5, TimeUnit.SECONDS)!!
        // The expected name is the event name with spaces replaced by underscores, so "scan page
        // view" becomes "scan_page_view".
        assertEquals("scan_page_view", name)
        assertEquals("scan_QR_code_page", params.getString("page_name"))
        assertEquals(DeviceSetupScenario.DeviceSetup.name, params.getString("scenario"))
        assertEquals("Scan the code on the lock", params.getString(EventTrackingCustomizeAttributeKey.DESCRIPTION_TEXT.value))
    }
}
