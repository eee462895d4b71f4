/*
 * Covers AddDeviceActivityReskinned: KeychainActivity's add-device action starts it, it starts
 * BarcodeScannerActivity for a result on setup, and the serial handed back decides the next
 * screen. start() builds the activity. scan() checks the pending scanner launch, feeds back a
 * validated-serial result with empty setup resources, and then pauses and resumes the activity so
 * that the result is routed. The current user that one test sets is cleared after each test.
 */
package com.brabefen.luna.ui.setup.reskin

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound.DeviceFoundActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The add-device screen: opened from the house list, it collects a serial number with the scanner, then routes by device type. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceActivityReskinnedTest {

    @get:Rule
    val server = CloudApiRule()

    @Before
    fun setUp() {
        // Every test starts from an app brought to level 1.
        Luna.getApp().initToLevel(1)
    }

    @After
    fun tearDown() = User.setCurrentUser(null)

    private fun start(): ActivityController<AddDeviceActivityReskinned> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return Robolectric.buildActivity(AddDeviceActivityReskinned::class.java, AddDeviceActivityReskinned.createIntent(context)).setup()
    }

    /** The scanner hands back a validated serial; the screen routes it on its next resume. */
    private fun scan(controller: ActivityController<AddDeviceActivityReskinned>, serial: String) {
        val activity = controller.get()
        // Reading the scanner launch uses it up, so the next started activity read afterwards is
        // the one the result led to.
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scanner.intent.component?.className)
        // The result carries two extras: serialNumber and an empty SetupResourcesResponse under
        // SetupResourceIdentifier.
        val data = Intent().putExtra("serialNumber", serial).putExtra("SetupResourceIdentifier", SetupResourcesResponse())
        // The SERIAL_NUMBER_VALIDATED code marks the serial as already checked by the scanner.
        shadowOf(activity).receiveResult(scanner.intent, SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_VALIDATED.code, data)
        // pause() then resume() gives the activity the resume it routes on; callers read the
        // started screen only after this returns.
        controller.pause().resume()
    }

    @Test
    fun theHouseListsAddDeviceOpensItsScanner() {
        // A current user with region US is set before the keychain screen is built.
        User.setCurrentUser(User("user-1").apply { region = "US" })
        val keychain = Robolectric.buildActivity(KeychainActivity::class.java).setup().get()
        // Calls the add-device handler directly instead of tapping a view.
        keychain.onAddDeviceClicked()
        val next = shadowOf(keychain).nextStartedActivity
        assertEquals(AddDeviceActivityReskinned::class.java.name, next.component?.className)

        // Starting the add-device screen from the intent the keychain produced shows that this
        // intent alone leads to the scanner.
        val scanner = shadowOf(Robolectric.buildActivity(AddDeviceActivityReskinned::class.java, next).setup().get())
            .nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scanner.intent.component?.className)
    }

    @Test
    fun aValidatedLockSerialGoesToTheFoundDevice() {
        val controller = start()
        // A serial with an L prefix is routed as a lock to DeviceFoundActivity for a result, which
        // gets the serial under SerialNumber.
        scan(controller, "L1ABC12345")
        val next = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(DeviceFoundActivity::class.java.name, next.intent.component?.className)
        assertEquals("L1ABC12345", next.intent.getStringExtra("SerialNumber"))
    }

    @Test
    fun aWindowHubSerialGoesToTheNewDeviceSetup() {
        val controller = start()
        // An H2L prefix marks a window actuator hub, whose screen is started without a result, so
        // nextStartedActivity is read.
        scan(controller, "H2LTEST0001")
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(ISSNewDeviceSetupActivity::class.java.name, next.component?.className)
    }
}
