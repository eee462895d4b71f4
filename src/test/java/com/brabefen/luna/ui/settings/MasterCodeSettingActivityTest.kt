package com.brabefen.luna.ui.settings

import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.waitUntil
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock screen's master-code dialog opens this screen: it reads the lock's master code and writes a new one. */
@RunWith(RobolectricTestRunner::class)
class MasterCodeSettingActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val written = mutableListOf<String>()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    private fun start(masterSlot: Int?): MasterCodeSettingActivity {
        app.initToLevel(1)
        val lock = Lock("lock-m").apply { name = "Front"; setHouseID("house-1") }
        LockData(lock).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply { this.masterPinSlot = masterSlot })
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun getMasterKeyCode(slot: Int?) = Single.just("123456" to slot!!)
                override fun setMasterCode(pin: String, slot: Int) = Single.just(true).doOnSuccess { written += "set $pin@$slot" }
                override fun setMasterCodeSchedule(slot: Int) = Single.just(true).doOnSuccess { written += "schedule $slot" }
                override fun commitMasterCode(pin: String, slot: Int) = Single.just(true).doOnSuccess { written += "commit $pin@$slot" }
            }
        }
        val intent = MasterCodeSettingActivity.createIntent(app, lock.id)
        return Robolectric.buildActivity(MasterCodeSettingActivity::class.java, intent).setup().get()
    }

    /** The lock is found by the scan the first time the screen talks to it. */
    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0D", "lock-m"), condition)

    @Test
    fun withoutTheLocksMasterSlotTheScreenCloses() {
        val activity = start(masterSlot = null)
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsTheLocksCodeThenWritesSchedulesAndCommitsTheNewOne() {
        val activity = start(masterSlot = 3)
        val field = activity.findViewById<EditText>(R.id.masterCodeEditText)
        waitFor { field.text.toString() == "123456" }
        assertEquals("123456", field.text.toString())

        field.setText("654321")
        activity.findViewById<android.view.View>(R.id.manageMasterCodeSave).performClick()
        waitFor { activity.isFinishing }
        assertEquals(listOf("set 654321@3", "schedule 3", "commit 654321@3"), written)
    }

    /** A code of another length than the lock's is refused with the dialog library's error dialog; nothing is written. */
    @Test
    fun aCodeOfAnotherLengthIsRefusedInADialog() {
        val activity = start(masterSlot = 3)
        val field = activity.findViewById<EditText>(R.id.masterCodeEditText)
        waitFor { field.text.toString() == "123456" }

        field.setText("12")
        activity.findViewById<android.view.View>(R.id.manageMasterCodeSave).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.contentView!!.text.startsWith("Master code"))
        assertTrue(written.isEmpty())
    }
}
