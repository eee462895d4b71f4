package com.brabefen.luna.ui.setup

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lock setup and lock settings open a device's installation guide through this screen. */
@RunWith(RobolectricTestRunner::class)
class DeviceInstallationWebviewActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A depth-first search of the view tree that returns the first WebView, the view itself
     * included, or null if there is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    private fun start(serialNumber: String, type: InstallInstructionsType): Activity {
        val intent = DeviceInstallationWebviewActivity.createIntent(ApplicationProvider.getApplicationContext(), null, serialNumber, null, 230, type)
        val activity = Robolectric.buildActivity(DeviceInstallationWebviewActivity::class.java, intent).setup().get()
        // The resources come from the cloud on a background thread.
        waitUntil(100) { activity.isFinishing || activity.window.decorView.findWebView() != null }
        return activity
    }

    @Test
    fun showsTheGuideOfTheInstructionsType() {
        val guide = "https://help.example.invalid/doorsense"
        (URL(cloud.baseUrl() + "devices/resources").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"webUrlsModel":{"lockInstallationGuideUrl":"https://help.example.invalid/lock","doorSenseInstallationGuideUrl":"$guide"}}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        val activity = start("L1DSGUIDE1", InstallInstructionsType.DoorSenseInstallInstructions)
        // The DoorSense URL is loaded and the lock URL is not, so the instruction type picked the
        // URL.
        assertEquals(guide, shadowOf(activity.window.decorView.findWebView()!!).lastLoadedUrl)
    }

    @Test
    fun aDeviceWithoutAGuideEndsCanceled() {
        // This test stores no resources before starting the screen.
        val activity = start("L1NOGUIDE1", InstallInstructionsType.LockInstallInstructions)
        assertTrue(activity.isFinishing)
        // The screen finished and set RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
