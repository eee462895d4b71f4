/*
 * Opens the keypad firmware screen for a keypad with a pending version and checks three endings:
 * Bluetooth off, a keypad found by scan taking the offered image, and a keypad the user does not
 * have. start builds the lock from JSON, installs a user holding it and marks K1 as pending.
 * tearDown restores the user read at construction and clears the manager's connection factory.
 */
package com.brabefen.luna.ui.settings

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.KeypadPeripheralLink
import com.brabefen.luna.standin.KeypadPeripheralStandIn
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The lock tab opens this screen for a keypad with pending firmware; it sends the firmware over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class KeypadFirmwareUpdateActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * The same manager instance across tests, which is why tearDown resets its connection factory.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Read when the test instance is built, so tearDown puts back whatever user was current
     * before.
     */
    private val userBefore = User.currentUser()

    @After
    fun tearDown() {
        manager.connectionFactory = null
        User.setCurrentUser(userBefore)
    }

    private fun start(): Pair<KeypadFirmwareUpdateActivity, Keypad> {
        app.initToLevel(1)
        // K1 on L1 is at 1.0 with 2.0 pending; the second test's cloud entries are keyed on 1.0.
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"L1","keypad":{"_id":"K1","serialNumber":"KP-1","currentFirmwareVersion":"1.0","pendingFirmwareVersion":"2.0"}}"""
        ).asJsonObject)
        User.setCurrentUser(User("U1").apply { addHouse(House("H1", "Home").apply { locksMap = mapOf("L1" to lock) }) })
        // This pending entry is what a finished update is expected to remove.
        User.currentUser().pendingUpdates["K1"] = "2.0"
        val intent = KeypadFirmwareUpdateActivity.createIntent(app, lock.keypad)
        return Robolectric.buildActivity(KeypadFirmwareUpdateActivity::class.java, intent).setup().get() to lock.keypad
    }

    /** The keypad is found by the scan under its serial number. */
    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0E", "KP-1"), condition)

    @Test
    fun withBluetoothOffTheUpdateFailsWithARetryDialogAndCancelCloses() {
        // With Bluetooth off, the footer tap is expected to end in a retry dialog, not an update.
        shadowOf(manager.bluetoothAdapter!!).setEnabled(false)
        val (activity, keypad) = start()

        activity.findViewById<View>(R.id.footer_right_button).performClick()
        // Waits until any dialog shows, answering the scan as KP-1 at each step.
        waitFor { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        // The failed attempt leaves the keypad at 1.0.
        assertEquals("1.0", keypad.currentFirmwareVersion)
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKeypadTakesTheOfferedFirmwareAndTheScreenEndsWithDone() {
        // The update offer for K1 at 1.0 and the image fetched for it; the keypad is expected to
        // receive the image body byte for byte.
        cloud.put("keypads/K1/firmware/1.0", """{"updateInfo":{"version":"2.0"}}""")
        cloud.put("keypads/firmware/K1/1.0", """{"image":"firmware 2.0"}""")
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // The keypad being updated, and another one nearby that is not.
        val keypad1 = KeypadPeripheralStandIn("1.0")
        val keypad2 = KeypadPeripheralStandIn("1.0")
        val (activity, keypad) = start()

        activity.findViewById<View>(R.id.footer_right_button).performClick()
        val footer = activity.binding.kpdfirmwareFooter
        // KP-2 answers the same scan but is not the keypad being updated, so it must end with no
        // firmware.
        val nearby = KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0F", "KP-2", keypad2)
        val answering = KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0E", "KP-1", keypad1)
        // Both scan answers run at every step of the wait, which ends when the footer shows Done.
        waitUntil(1000, 10, { nearby(); answering() }) {
            footer.root.visibility == View.VISIBLE && footer.footerRightButton.text == activity.getString(R.string.dialog_action_done)
        }

        // The keypad received the image response's whole body as bytes.
        assertEquals("{\"image\":\"firmware 2.0\"}", keypad1.firmware?.decodeToString())
        assertEquals(null, keypad2.firmware)
        assertEquals("2.0", keypad.currentFirmwareVersion)
        // A finished update drops K1 from the pending list.
        assertTrue("K1" !in User.currentUser().pendingUpdates)
        assertEquals(View.GONE, activity.binding.keypadFirmwareProgressLayout.visibility)
        footer.footerRightButton.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aKeypadTheUserDoesNotHaveClosesTheScreen() {
        app.initToLevel(1)
        User.setCurrentUser(User("U1"))
        // K9 belongs to none of the user's houses; this user has no houses at all.
        val intent = KeypadFirmwareUpdateActivity.createIntent(app, Keypad("K9"))
        val activity = Robolectric.buildActivity(KeypadFirmwareUpdateActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
