/*
 * Raises the app to start-up level 2, logs one analytics event, then polls the app's log file for
 * up to five seconds until the event's name appears.
 */
package com.brabefen.luna.system

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.analytics.BaseAnalytic
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Before its first screen the app starts its analytics, whose events land in the app's log files. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsStartTest {

    @Test
    fun anEventAfterTheStartReachesTheLogFiles() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(2)

        BaseAnalytic.logAnalytic("Lock Setup Started", JSONObject().put("step", "begin"))

        val log = File(app.filesDir, "logs/luna.log")
        val deadline = System.currentTimeMillis() + 5000
        // The loop checks exists first because readText on a missing file throws; the final
        // assertion reads unguarded, so a missing file fails there.
        while (System.currentTimeMillis() < deadline && !(log.exists() && log.readText().contains("Lock Setup Started"))) {
            Thread.sleep(20)
        }
        assertTrue(log.readText().contains("Lock Setup Started"))
    }
}
