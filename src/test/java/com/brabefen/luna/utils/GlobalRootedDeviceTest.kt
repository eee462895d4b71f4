/*
 * Fakes test-keys build tags, runs the root check to completion, then polls the app's log file
 * until a rootedDevice entry appears.
 */
package com.brabefen.luna.utils

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.waitUntil
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The root check reports a device signed with test keys to analytics. */
@RunWith(RobolectricTestRunner::class)
class GlobalRootedDeviceTest {

    @Test
    fun aTestKeysDeviceIsReportedAsRooted() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        app.initToLevel(2)
        ShadowBuild.setTags("test-keys")

        GlobalRootedDevice().checkRootedDeviceRx(app).blockingGet()

        val log = File(app.filesDir, "logs/luna.log")
        // The entry may reach the file after the check returns, so the file is polled before the
        // assertion.
        waitUntil(100) { log.exists() && log.readText().contains("rootedDevice") }
        assertTrue(log.readText().contains("rootedDevice"))
    }
}
