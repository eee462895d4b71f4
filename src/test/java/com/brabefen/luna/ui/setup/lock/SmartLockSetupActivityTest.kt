package com.brabefen.luna.ui.setup.lock

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The lock setup screen as the lock setup opens it for a found lock's serial number: it looks for the lock nearby,
 * has its house and name chosen and registers it in that house.
 */
@RunWith(RobolectricTestRunner::class)
class SmartLockSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private var token = ""

    private fun send(method: String, path: String, json: String): String {
        val request = Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", token)
            .method(method, json.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { response ->
            response.header("x-access-token")?.let { token = it }
            response.body!!.string()
        }
    }

    /** A signed-in user with one house; the lock's resources and capabilities are in the cloud; the lock is nearby. */
    private fun start(): SmartLockSetupActivity {
        send("POST", "users", """{"firstName":"Ivo","password":"pw"}""")
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        send("POST", "houses", """{"HouseID":"house-s","HouseName":"Home"}""")
        send("PUT", "devices/resources", """{"publicName":"Lock","mainImageUrls":{"productImage":"","settingsIcon":""}}""")
        send("PUT", "devices/capabilities", """{"lock":{}}""")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val intent = SmartLockSetupActivity.createIntent(app, null, null, "L1ABC12345")
        val activity = Robolectric.buildActivity(SmartLockSetupActivity::class.java, intent).setup().get()
        waitFor { activity.deviceResources != null }
        activity.findViewById<android.view.View>(R.id.smartlock_setup_positive).performClick()
        // The location and Bluetooth prompt: the permissions are granted already.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return activity
    }

    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0A", "lock-s"), condition)

    @Test
    fun theLockFoundNearbyIsNamedAndRegisteredInTheChosenHouse() {
        val activity = start()
        waitFor { activity.findViewById<android.view.View>(R.id.choose_house_continue)?.isEnabled == true }
        activity.findViewById<android.view.View>(R.id.choose_house_continue).performClick()
        // The house's sync, run as Android runs the service the setup starts.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(DatabaseSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val lockId = shadowOf(activity).resultIntent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)!!
        val lock = cloud.get("locks/$lockId")
        assertTrue(lock, "\"HouseID\":\"house-s\"" in lock && "\"serialNumber\":\"L1ABC12345\"" in lock && "\"LockName\":\"Lock\"" in lock)
    }

    /** A lock nearby that someone owns is not set up: the setup ends with it for its remote factory reset. */
    @Test
    fun anOwnedLockEndsTheSetupForItsRemoteFactoryReset() {
        send("POST", "locks", """{"LockID":"lock-s","SerialNumber":"L1ABC12345","HouseID":"house-o","users":{"someone":{"UserType":"superuser"}}}""")
        val activity = start()
        waitFor { activity.isFinishing }

        assertEquals(SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET, shadowOf(activity).resultCode)
        assertEquals(arrayListOf("lock-s"), shadowOf(activity).resultIntent.getStringArrayListExtra("lock_list"))
    }
}
