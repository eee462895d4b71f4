/*
 * Checks that the fingerprint unregister page offers its unregister button only when the cloud
 * holds a fingerprint for the user on the lock. start saves the lock, its house and the user
 * locally and builds the page from getIntent as the access screen does. Beforehand, putFingerprint
 * seeds the cloud, or the cloud is left empty. Both tests poll until the page's asynchronous load
 * settles, then check the progress view and the unregister button together.
 */
package com.brabefen.luna.ui.settings.credentials

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The access screen opens the unregister page of a user's fingerprint: it offers the unregister once the cloud has the fingerprint. */
@RunWith(RobolectricTestRunner::class)
class UnregisterCredentialActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /** Loads a fingerprint of [userId] in slot 1 of the lock on the cloud, intent then commit. */
    private fun putFingerprint(lockId: String, userId: String) {
        // Sends the same LOAD body for slot 1 twice, first with intention INTENT and then COMMIT;
        // each must answer 200.
        for (intention in listOf("INTENT", "COMMIT")) {
            val connection = URL(cloud.baseUrl() + "locks/$lockId/users/$userId/credentials").openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JsonObject().apply {
                addProperty("type", "FINGER"); addProperty("slot", 1)
                addProperty("command", "LOAD"); addProperty("intention", intention)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            assertEquals(200, connection.responseCode)
        }
    }

    private fun start(lockId: String, userId: String): UnregisterCredentialActivity {
        app.initToLevel(1)
        LockData(Lock(lockId).apply { name = "Front"; setHouseID("house-1") }).save()
        HouseData(House("house-1", "Home")).save()
        User(userId).writeToDB()
        // As the access screen opens it.
        val intent = UnregisterCredentialActivity.getIntent(app, lockId, userId, CredentialType.FINGER)
        return Robolectric.buildActivity(UnregisterCredentialActivity::class.java, intent).setup().get()
    }

    @Test
    fun aRegisteredFingerprintOffersItsUnregister() {
        // The cloud is seeded before the page starts, so its first load finds the fingerprint.
        putFingerprint("lock-c", "user-7")
        val activity = start("lock-c", "user-7")
        val unregister = activity.findViewById<View>(R.id.unregisterCredentialNeutralLight)

        waitUntil(500, 10) { unregister.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, unregister.visibility)
        // The progress view is gone once loading finished.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun withoutAFingerprintNothingCanBeUnregistered() {
        // Nothing is put on the cloud for lock-d, so the load ends with no fingerprint.
        val activity = start("lock-d", "user-8")
        val progress = activity.findViewById<View>(R.id.progress)

        // The wait is on progress rather than the button, because the button is GONE whether or
        // not loading has finished.
        waitUntil(500, 10) { progress.visibility == View.GONE }
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.unregisterCredentialNeutralLight).visibility)
    }
}
