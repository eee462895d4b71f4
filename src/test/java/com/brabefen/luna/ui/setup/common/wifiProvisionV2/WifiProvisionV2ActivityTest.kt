/*
 * Drives WifiProvisionV2Activity under Robolectric with the CloudApiRule in place. Two tests build
 * the activity from an intent for bridge B1, tap through its pages by their visible text, and wait
 * with runUntilShown for the next page's text before each step. A third test builds the activity
 * with no intent and checks that it finishes at once. The app is initialised to level 1 before
 * every activity is built.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A bridge's Wi-Fi provisioning, started as the bridge setup starts it once the bridge is registered: the bridge's
 * introduction first, then the Wi-Fi setup's pages.
 */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionV2ActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun runUntilShown(activity: Activity, text: String) {
        // Allows up to 1500 rounds, which is 24 s of looper time and at least 15 s of real time,
        // for background work to put the text on screen.
        repeat(1500) {
            // Runs whatever the main looper has due within the next 16 ms, such as recompositions,
            // before the screen is read.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (texts(activity).contains(text)) return
            Thread.sleep(10)
        }
        // The message lists every text on screen, so a failure shows which page the flow stopped
        // on.
        throw AssertionError("\"$text\" never showed: ${texts(activity)}")
    }

    /** The Wi-Fi setup of bridge B1, opened on its introduction. */
    private fun openBridgeIntro(): WifiProvisionV2Activity {
        Luna.getApp().initToLevel(1)
        val intent = WifiProvisionV2Activity.createIntent(
            ApplicationProvider.getApplicationContext(), "M1ABC12345", "L1", "B1", ConnectedDeviceType.VENUS
        )
        // setup() takes the activity through create, start and resume, so the first page can begin
        // to show.
        val activity = Robolectric.buildActivity(WifiProvisionV2Activity::class.java, intent).setup().get()
        runUntilShown(activity, activity.getString(R.string.setup_bridge_intro_title))
        return activity
    }

    @Test
    fun aBridgeIsIntroducedAndItsContinueOpensTheWifiSetup() {
        val activity = openBridgeIntro()

        // The introduction's Continue leads to the page titled with the wi_fi_network string.
        click(activity.window.decorView, activity.getString(R.string.generic_continue))
        runUntilShown(activity, activity.getString(R.string.wi_fi_network))
    }

    /** A network name typed by hand with a slash in it opens the network's password page. */
    @Test
    fun aNetworkNamedByHandWithASlashOpensItsPasswordPage() {
        val activity = openBridgeIntro()
        click(activity.window.decorView, activity.getString(R.string.generic_continue))
        runUntilShown(activity, activity.getString(R.string.enter_manually))
        click(activity.window.decorView, activity.getString(R.string.enter_manually))
        runUntilShown(activity, activity.getString(R.string.setup_enter_ssid_title))

        // The hand-entry page is expected to have exactly one node that accepts SetText, and that
        // node is taken as the network-name field.
        val field = nodes(activity.window.decorView).first { SemanticsActions.SetText in it.config }
        // Sets the text through the semantics action, as typing would; the test fails here if the
        // node has no action.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Home/Office"))
        // One frame lets the new name reach the screen's state before Continue is clicked.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // This page's button uses the general_continue string, not the introduction's
        // generic_continue.
        click(activity.window.decorView, activity.getString(R.string.general_continue))
        runUntilShown(activity, activity.getString(R.string.wifi_setup_password_title))
    }

    @Test
    fun withoutADeviceTheProvisioningEndsAtOnce() {
        Luna.getApp().initToLevel(1)
        // There is no intent, so no device is named, and the activity has already called finish by
        // the end of setup().
        val activity = Robolectric.buildActivity(WifiProvisionV2Activity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
