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
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock screen's master-code dialog opens this screen: it reads the lock's master code and writes a new one. */
@RunWith(RobolectricTestRunner::class)
class MasterCodeSettingActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /** The lock the screen is opened for, and another in reach with its own master code. */
    private lateinit var locks: LockPeripheralLink.TwoLocks
    private val peer get() = locks.opened

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    private var lockId = ""

    /** Each test has its own lock, since the Bluetooth manager keeps a lock's connection from test to test. */
    private fun start(masterSlot: Int?, id: String = "lock-m"): MasterCodeSettingActivity {
        app.initToLevel(1)
        lockId = id
        val lock = Lock(id).apply { name = "Front"; setHouseID("house-1") }
        LockData(lock).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply { this.masterPinSlot = masterSlot })
        locks = LockPeripheralLink.twoLocksInReach(cloud, lock.id, "$id-other", "house-1")
        peer.setMasterCodeAtLock(3, "123456")
        locks.other.setMasterCodeAtLock(3, "999999")
        return open()
    }

    private fun open(): MasterCodeSettingActivity {
        val intent = MasterCodeSettingActivity.createIntent(app, lockId)
        return Robolectric.buildActivity(MasterCodeSettingActivity::class.java, intent).setup().get()
    }

    /** The lock is found by the scan the first time the screen talks to it. */
    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, locks.scan, condition)

    @Test
    fun withoutTheLocksMasterSlotTheScreenCloses() {
        val activity = start(masterSlot = null, id = "lock-m0")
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
        assertEquals("654321", peer.getKeyCode(0, 3))
        assertEquals(0, peer.getSchedule(3)!![0])
        assertEquals("999999", locks.other.getKeyCode(0, 3))

        val reopened = open().findViewById<EditText>(R.id.masterCodeEditText)
        waitFor { reopened.text.toString() == "654321" }
        assertEquals("654321", reopened.text.toString())
    }

    /** A code of another length than the lock's is refused with the dialog library's error dialog; nothing is written. */
    @Test
    fun aCodeOfAnotherLengthIsRefusedInADialog() {
        val activity = start(masterSlot = 3, id = "lock-m2")
        val field = activity.findViewById<EditText>(R.id.masterCodeEditText)
        waitFor { field.text.toString() == "123456" }

        field.setText("12")
        activity.findViewById<android.view.View>(R.id.manageMasterCodeSave).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.contentView!!.text.startsWith("Master code"))
        assertEquals("123456", peer.getKeyCode(0, 3))
    }
}
