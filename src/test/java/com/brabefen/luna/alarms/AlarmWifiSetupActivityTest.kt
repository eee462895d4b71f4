/*
 * Opens the hub's Wi-Fi setup screen with Bluetooth off, types a network name into its Compose
 * field through the SetText action, and taps send. It then waits for the setup-failed title and
 * checks that the activity stays open to show it.
 */
package com.brabefen.luna.alarms

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The hub's Wi-Fi setup hands the network over the hub's Bluetooth link, and says so when there is none. */
@RunWith(RobolectricTestRunner::class)
class AlarmWifiSetupActivityTest {

    @Test
    fun withBluetoothOffTheNetworkIsNotSentAndTheScreenSaysSo() {
        // Bluetooth is turned off before the activity is built, so the screen starts without a
        // link.
        shadowOf(BrabeFenBluetoothManager.getInstance().bluetoothAdapter).setEnabled(false)
        val hub = AlarmHub.default().copy(ID = "A1", serial = "HUB1")
        val intent = AlarmWifiSetupActivity.createIntent(RuntimeEnvironment.getApplication(), hub, "", false, true, false)
        val activity = Robolectric.buildActivity(AlarmWifiSetupActivity::class.java, intent).setup().get()
        // The first node that accepts SetText is taken to be the network-name field.
        val field = nodes(activity.window.decorView).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Home"))
        click(activity, activity.getString(R.string.alarm_wifi_send))
        val failed = activity.getString(R.string.lbl_wifi_setup_failed_title)
        // waitUntil returns quietly when its 100 tries run out, so a timeout shows up as the
        // assertion failing below.
        waitUntil(tries = 100) { texts(activity).contains(failed) }
        assertTrue(texts(activity).contains(failed))
        assertFalse(activity.isFinishing)
    }
}
