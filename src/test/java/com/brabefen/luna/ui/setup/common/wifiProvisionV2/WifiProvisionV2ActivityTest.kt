package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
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
        repeat(1500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (texts(activity).contains(text)) return
            Thread.sleep(10)
        }
        throw AssertionError("\"$text\" never showed: ${texts(activity)}")
    }

    private fun texts(activity: Activity): List<String> = nodes(activity.window.decorView)
        .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun click(root: View, text: String) {
        var node: SemanticsNode? = nodes(root).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aBridgeIsIntroducedAndItsContinueOpensTheWifiSetup() {
        Luna.getApp().initToLevel(1)
        val intent = WifiProvisionV2Activity.createIntent(
            ApplicationProvider.getApplicationContext(), "M1ABC12345", "L1", "B1", ConnectedDeviceType.VENUS
        )
        val activity = Robolectric.buildActivity(WifiProvisionV2Activity::class.java, intent).setup().get()
        runUntilShown(activity, activity.getString(R.string.setup_bridge_intro_title))

        click(activity.window.decorView, activity.getString(R.string.generic_continue))
        runUntilShown(activity, activity.getString(R.string.wi_fi_network))
    }

    @Test
    fun withoutADeviceTheProvisioningEndsAtOnce() {
        Luna.getApp().initToLevel(1)
        val activity = Robolectric.buildActivity(WifiProvisionV2Activity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
