/*
 * Checks that TitanWiFiSetupActivity, opened with the disconnect command for a stored lock, titles
 * its header with the disconnect Wi-Fi string. The test sets up the app and saves a lock with a
 * name, a serial and a house. It then builds a plain Activity to create the intent from and starts
 * the setup activity with that intent.
 */
package com.brabefen.luna.ui.setup.lock.titan

import android.app.Activity
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Lock settings open the Wi-Fi module's page to take the lock off Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class TitanWiFiSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun theDisconnectCommandOpensTheDisconnectPage() {
        app.initToLevel(1)
        // The lock is saved under the id L-ti and the serial S-ti, which the intent below also
        // names.
        LockData(Lock("L-ti").apply { name = "Front"; serial = "S-ti"; setHouseID("house-t") }).save()
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        // DISCONNECT_COMMAND is the argument that selects the page checked below.
        val intent = TitanWiFiSetupActivity.createIntent(opener, "L-ti", false, null, TitanWiFiSetupActivity.DISCONNECT_COMMAND, "S-ti")
        val activity = Robolectric.buildActivity(TitanWiFiSetupActivity::class.java, intent).setup().get()

        // The header's title view shows which page opened.
        assertEquals(app.getString(R.string.disconnect_wifi),
            activity.findViewById<TextView>(R.id.header_action_bar_title).text.toString())
    }
}
