package com.brabefen.luna.ui.setup.setupWifi

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.ui.setup.chooseWifi.ChooseWifiOptionActivity
import com.brabefen.luna.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock settings' Wi-Fi row starts the Wi-Fi setup: once the lock is connected, a lock of the older series chooses its way onto Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class StartWifiSetupActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    @Test
    fun aConnectedLockGoesOnToChooseItsWifiOption() {
        app.initToLevel(1)
        LockData(Lock("lock-startwifi").apply { name = "Side"; setHouseID("house-1") }).save()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
            }
        }
        val activity = Robolectric.buildActivity(StartWifiSetupActivity::class.java,
            StartWifiSetupActivity.createIntent(app, "lock-startwifi")).setup().get()

        var next: Intent? = null
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:2B", "lock-startwifi")) {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        assertEquals(ChooseWifiOptionActivity::class.java.name, next!!.component!!.className)
        assertEquals("lock-startwifi", next!!.getStringExtra("com.brabefen.lock_extras_key"))
    }
}
