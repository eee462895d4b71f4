/*
 * Checks that GlobalTokenRegistrationWork sends a push token to the cloud only while an access
 * token is set, and not again once the same token has gone through. The test runs the same work
 * three times against the server CloudApiRule runs. The first run has no session. The second comes
 * after signing up through the server's users endpoint and putting the returned x-access-token
 * into LunaConfig. The third repeats the same token. The work is built once per test instance, so
 * all three runs share one TokenDigestHelper on the application context.
 */
package com.brabefen.luna.system.notifications

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.brabefen.luna.datastore.TokenDigestHelper
import com.brabefen.luna.model.FcmTokenInfo
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push token goes to the signed-in account once, and only when it changed. */
@RunWith(RobolectricTestRunner::class)
class TokenRegistrationWorkerTest {

    @get:Rule
    val server = CloudApiRule()
    private val work = GlobalTokenRegistrationWork(TokenDigestHelper(ApplicationProvider.getApplicationContext()))

    @Test
    fun tokenIsSentOnceWhileSignedIn() {
        val info = FcmTokenInfo("push-token-1", TokenRegistrationWorker.DEBUG_FCM.SIGN_IN)
        // With no access token in LunaConfig yet, the work ends in failure rather than sending.
        assertEquals(ListenableWorker.Result.failure(), work.createWork(info.token, info.debug).blockingGet())

        val signUp = Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"dan@example.com","password":"pw"}""".toRequestBody("application/json".toMediaType()))
        // The sign-up response carries the session in its x-access-token header, and use closes
        // the response once the header is read.
        val session = OkHttpClient().newCall(signUp.build()).execute().use { it.header("x-access-token") }
        LunaConfig.getConfig().accessToken = session
        // The same work instance now succeeds, because LunaConfig holds the session.
        assertEquals(ListenableWorker.Result.success(), work.createWork(info.token, info.debug).blockingGet())
        val stored = Request.Builder().url(server.baseUrl() + "users/pushnotifications/mine").header("x-access-token", session!!)
        // Reading back the account's stored push notifications with the same session shows the
        // token reached the server.
        assertTrue(OkHttpClient().newCall(stored.build()).execute().use { it.body!!.string() }.contains("push-token-1"))

        // The same token again is not sent.
        assertEquals(ListenableWorker.Result.failure(), work.createWork(info.token, info.debug).blockingGet())
    }
}
