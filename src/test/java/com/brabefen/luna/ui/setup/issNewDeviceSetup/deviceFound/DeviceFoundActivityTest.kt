/*
 * Opens DeviceFoundActivity for the lock serial L1ABC12345 with a Wi-Fi connection that reaches
 * the internet and with the cloud holding the lock's capabilities, then clicks Continue. The tests
 * then check what it starts for a result: the lock setup with the serial, or, after a lock setup
 * result of RESULT_REMOTE_FACTORY_RESET, RemoteFactoryResetActivity. For the reset, each test
 * builds that activity from the captured intent, confirms the serial, and follows its pages by
 * view id. A lock whose owner is the current user is handed back in the found device's result, and
 * with Bluetooth off the screen shows its Bluetooth-disabled message and starts nothing.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view.RemoteFactoryResetActivity
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The found device, as the add-device screen opens it for a validated lock serial: its Continue starts the lock's setup (and an owned lock's remote factory reset after it). */
@RunWith(RobolectricTestRunner::class)
class DeviceFoundActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Polls up to 500 times and returns quietly on timeout, so the assertion that follows is what
     * reports a failure.
     */
    private fun runUntil(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Waits until the text is on screen before clicking, because clicking text that is not there
     * yet would find no target.
     */
    private fun click(activity: Activity, text: String) {
        runUntil { text in texts(activity) }
        com.brabefen.luna.click(activity, text)
    }

    /** The phone is on a Wi-Fi network that reaches the internet (the setup goes on only then). */
    private fun online() {
        // Marks the active network as Wi-Fi with internet capability, because the Continue step
        // goes on only when it is.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun start(bluetoothOn: Boolean): Activity {
        // The app is initialised and the network set before the activity is built, so the screen
        // sees both from its first check.
        Luna.getApp().initToLevel(1)
        online()
        // What the cloud knows of the lock: none of the optional capabilities.
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "devices/capabilities")
                .put("""{"lock":{}}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        // Turns the shadowed Bluetooth adapter on or off, which decides whether Continue starts
        // the lock setup or shows the Bluetooth page.
        shadowOf(BrabeFenBluetoothManager.getInstance().bluetoothAdapter).setEnabled(bluetoothOn)
        val intent = DeviceFoundActivity.createIntent(
            ApplicationProvider.getApplicationContext(),
            SetupResourcesResponse(deviceType = SetupResourceDeviceTypes.LOCK),
            "L1ABC12345",
            9,
            setupMode = SetupMode.AddNewDevice()
        )
        val activity = Robolectric.buildActivity(DeviceFoundActivity::class.java, intent).setup().get()
        // Continue is clicked as part of start, so each test begins with the flow already past the
        // found-device page.
        click(activity, activity.getString(R.string.continue_button))
        return activity
    }

    @Test
    fun aLocksContinueStartsTheLockSetupWithItsSerial() {
        val activity = start(bluetoothOn = true)
        // The start happens after background work, so the test waits for it before taking the
        // intent off the queue.
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val next = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SetupLockActivity::class.java.name, next.component?.className)
        val input = next.getParcelableExtra<CapabilitiesInput>(SetupLockActivity.EXTRA_CAPABILITIES_INPUT)!!
        assertEquals("L1ABC12345", input.serialNumber)
        assertEquals("lock", input.deviceType)
    }

    /**
     * The cloud keeps the lock L1ABC12345 with its [owner]; the lock setup found it owned, and the found device starts
     * its remote factory reset, whose serial number entry is confirmed. Returns the found device and the reset flow.
     */
    private fun resetFlowOfALockOwnedBy(owner: String): Pair<Activity, RemoteFactoryResetActivity> {
        // Registers lock-9 with this serial in house-9, with owner as its superuser, before the
        // flow starts.
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "locks").post(
                """{"LockID":"lock-9","SerialNumber":"L1ABC12345","HouseID":"house-9","users":{"$owner":{"UserType":"superuser"}}}"""
                    .toRequestBody("application/json".toMediaType())
            ).build()
        ).execute().close()
        val activity = start(bluetoothOn = true)
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val lockSetup = shadowOf(activity).nextStartedActivityForResult.intent
        // Plays back the lock setup's result as Android would deliver it, listing lock-9 as the
        // lock to reset.
        shadowOf(activity).receiveResult(
            lockSetup,
            SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET,
            Intent().putExtra("lock_list", arrayListOf("lock-9")).putExtra("lock_serialNumber", "L1ABC12345")
        )
        // On that result code the found device starts the remote factory reset, which is taken off
        // the queue here.
        val next = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RemoteFactoryResetActivity::class.java.name, next.component?.className)
        val reset = Robolectric.buildActivity(RemoteFactoryResetActivity::class.java, next).setup().get()
        // Confirms the serial number entry, which moves the reset screen on to the page decided by
        // who owns the lock.
        reset.findViewById<View>(R.id.continueAndVerify).performClick()
        return activity to reset
    }

    @Test
    fun aLockOwnedByAnotherUserGoesToItsRemoteFactoryResetWhoseRequestShowsPending() {
        // The current user is left unchanged, so the owner user-2 is another user and the
        // reset-request page appears.
        val reset = resetFlowOfALockOwnedBy("user-2").second
        runUntil { reset.findViewById<View>(R.id.sendRequest) != null }
        reset.findViewById<View>(R.id.sendRequest).performClick()
        runUntil { reset.findViewById<TextView>(R.id.factoryResetStatusDescription) != null }
        val status = reset.findViewById<TextView>(R.id.factoryResetStatusDescription).text.toString()
        // The pending string formatted with an empty argument gives its fixed opening, and the
        // status only has to start with it.
        assertEquals(true, status.startsWith(reset.getString(R.string.rfr_status_pending, "")))
        reset.findViewById<View>(R.id.factoryResetDone).performClick()
        runUntil { reset.isFinishing }
        assertEquals(true, reset.isFinishing)
    }

    @Test
    fun theUsersOwnLockIsHandedBackInsteadOfReset() {
        // The current user is saved and set to user-1, the lock's owner, and it is restored in the
        // finally block so other tests see the earlier user.
        val userBefore = LunaConfig.getConfig().currentUserID
        LunaConfig.getConfig().currentUserID = "user-1"
        try {
            val (activity, reset) = resetFlowOfALockOwnedBy("user-1")
            runUntil { reset.findViewById<View>(R.id.takeMeToLock) != null }
            reset.findViewById<View>(R.id.takeMeToLock).performClick()
            assertEquals(true, reset.isFinishing)
            // Hands the reset screen's result code and intent to the found device, as Android does
            // when the reset finishes.
            shadowOf(activity).receiveResult(
                reset.intent, shadowOf(reset).resultCode, shadowOf(reset).resultIntent
            )
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            // Reads the LockSetupData from the found device's result and expects it to name
            // lock-9.
            val handedBack = ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData.LockSetupData>(
                shadowOf(activity).resultIntent.extras!!
            )
            assertEquals("lock-9", handedBack?.lockId)
        } finally {
            LunaConfig.getConfig().currentUserID = userBefore
        }
    }

    @Test
    fun withBluetoothOffTheLockSetupWaitsOnTheBluetoothPage() {
        // With Bluetooth off, Continue leads to the Bluetooth-disabled message instead of starting
        // the lock setup.
        val activity = start(bluetoothOn = false)
        runUntil { activity.getString(R.string.common_ble_disabled_error_message) in texts(activity) }
        assertEquals(true, activity.getString(R.string.common_ble_disabled_error_message) in texts(activity))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }
}
