/*
 * Drives the keypad setup screen end to end. A lock is posted to the cloud through a raw HTTP call
 * and also saved locally, the screen is opened with keypad serial "K1234", and the lock's row is
 * clicked. The test then checks the screen's result and reads the lock back from the cloud.
 */
package com.brabefen.luna.ui.settings

import android.app.Activity
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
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

/** The device setup's keypad flow: the keypad goes with the lock the user picks, the cloud keeps it there, and the lock's id is answered. */
@RunWith(RobolectricTestRunner::class)
class MercurySetupActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun thePickedLockGetsTheKeypadAndItsIdIsAnswered() {
        app.initToLevel(1)
        // A new user is created first, so the token set in the config is the one that both the raw
        // request and the later client calls send.
        LunaConfig.getConfig().accessToken = BrabeFenAPIClient.createUser("A", "B", "pw", "k@example.com", null, "US").blockingGet().accessToken
        // The lock is posted straight to the cloud's locks endpoint, so the cloud holds "lock-k"
        // before the screen links a keypad to it.
        val request = Request.Builder().url(server.baseUrl() + "locks")
            .header("x-access-token", LunaConfig.getConfig().accessToken.orEmpty())
            .post("""{"LockID":"lock-k","LockName":"Side"}""".toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().close()
        // The lock is also saved locally, under the same name that its row is later looked up by.
        LockData(Lock("lock-k").apply { name = "Side" }).save()

        val controller = Robolectric.buildActivity(MercurySetupActivity::class.java, MercurySetupActivity.createIntent(app, "K1234")).setup()
        val list = controller.get().findViewById<ListView>(R.id.mercury_setup_lock_list)
        // Robolectric does not lay out the list on its own; populating it builds the rows so the
        // adapter can be read and clicked.
        shadowOf(list).populateItems()
        // The row is found by its label rather than by a fixed position; first throws if no row
        // reads "Side".
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Side" }
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        // waitUntil polls until the screen finishes or the limit runs out; if it never finishes,
        // the assertion below fails.
        waitUntil(300, 10) { controller.get().isFinishing }

        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("lock-k", shadowOf(controller.get()).resultIntent.getStringExtra("com.brabefen.lock_extras_key"))
        // Reading the lock back from the cloud checks that the keypad was stored there, not only
        // answered to the caller.
        val keypad = BrabeFenAPIClient.getRawLockInfo("lock-k").blockingGet().getAsJsonObject("keypad")
        assertEquals("K1234", keypad.get("serialNumber").asString)
    }
}
