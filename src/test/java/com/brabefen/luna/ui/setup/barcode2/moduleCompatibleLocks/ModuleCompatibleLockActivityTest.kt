/*
 * Checks the screen that offers the user's locks that fit an add-on module's serial number. start
 * signs a user up, stores the token, creates a house and, optionally, a lock through the cloud,
 * then opens the screen with ModuleCompatibleLockActivity.createIntent. Choosing the lock and
 * continuing must start ISSNewDeviceSetupActivity for that lock and module serial. That setup's OK
 * result must then come back as this screen's own result. With no lock in the house, a new lock
 * must be offered instead.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.utils.LunaIntents
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowLooper

/** The found device opens this screen for an add-on module's serial number: it offers the user's locks the module fits. */
@RunWith(RobolectricTestRunner::class)
class ModuleCompatibleLockActivityTest {

    @get:Rule
    val cloud = CloudApiRule()
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * Empty until the first send. Each reply carrying an x-access-token header replaces it, so
     * later requests go out as that user.
     */
    private var token = ""

    /**
     * Posts JSON to the cloud with the current token and keeps any token the reply returns.
     */
    private fun send(path: String, json: String) {
        val request = Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", token)
            .post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { response -> response.header("x-access-token")?.let { token = it } }
    }

    /**
     * Polls done up to 300 times; each round runs 16 ms of main-looper time and then sleeps 10 ms
     * for background work. It returns quietly when the rounds run out, so the checks that follow
     * decide the test.
     */
    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** A signed-in user whose house holds [lockName], if given; the screen opened as the found device opens it. */
    private fun start(lockName: String?): Activity {
        // The token from the sign-up reply must be in LunaConfig before init, and before the house
        // and lock posts, which send it.
        send("users", """{"firstName":"Ivo","password":"pw"}""")
        LunaConfig.getConfig().accessToken = token
        app.initToLevel(1)
        send("houses", """{"HouseID":"house-m","HouseName":"Home"}""")
        // The lock is placed in house-m so the screen finds it among the user's locks.
        if (lockName != null) send("locks", """{"LockID":"lock-m","LockName":"$lockName","HouseID":"house-m"}""")
        val intent = ModuleCompatibleLockActivity.createIntent(app, "M1ABC12345", 9)
        return Robolectric.buildActivity(ModuleCompatibleLockActivity::class.java, intent).setup().get()
    }

    @Test
    fun theChosenLockGoesOnToItsModuleSetupAndComesBack() {
        val activity = start("Front door")
        // The lock's name shows only after the screen's cloud calls return, so the test waits for
        // it before clicking.
        runUntil { "Front door" in texts(activity) }
        click(activity, "Front door")
        click(activity, activity.getString(R.string.continue_button_text))
        // Continuing must start the module setup for a result. The intent carries the lock id and
        // a CapabilitiesInput whose moduleSerial is the scanned serial.
        val setup = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ISSNewDeviceSetupActivity::class.java.name, setup.component?.className)
        assertEquals("lock-m", setup.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        assertEquals("M1ABC12345", setup.getParcelableExtra<CapabilitiesInput>(ISSNewDeviceSetupActivity.EXTRA_CAPABILITIES_INPUT)?.moduleSerial)

        // The result bundle is written with LockSetupData.addToBundle and then delivered as the
        // started activity's RESULT_OK.
        val result = Bundle().also { ISSNewDeviceSetupResultData.LockSetupData("lock-m").addToBundle(it) }
        shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, Intent().putExtras(result))
        // The screen must finish with RESULT_OK and pass on the same lock id in its result extras.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("lock-m", ISSNewDeviceSetupResultData.Tools.getFromBundle<ISSNewDeviceSetupResultData.LockSetupData>(
            shadowOf(activity).resultIntent.extras!!)?.lockId)
    }

    @Test
    fun withoutALockTheModuleFitsANewLockIsOffered() {
        val activity = start(lockName = null)
        // With no lock in the house, the screen must show module_select_assure_lock. The assertion
        // after the poll repeats the check and prints every text on failure.
        runUntil { activity.getString(R.string.module_select_assure_lock) in texts(activity) }
        assertTrue(texts(activity).toString(), activity.getString(R.string.module_select_assure_lock) in texts(activity))
    }
}
