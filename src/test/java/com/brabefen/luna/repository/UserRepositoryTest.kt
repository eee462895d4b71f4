/*
 * Checks UserRepository against the cloud, once with a signed-up account and once with the server
 * stopped. Signing up over plain HTTP gives a token that goes into LunaConfig. The repository then
 * loads the user and links and unlinks an external account. With the cloud down, the user comes
 * back null and linking is a Failure; neither call throws.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in account as the cloud knows it, and what happens when the cloud can't be reached. */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun signedInUserComesFromTheCloudAndLinksAnAccount() = runBlocking {
        // Signs Carol up, with a first name the user info must show later.
        val request = Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"carol@example.com","firstName":"Carol","password":"pw"}""".toRequestBody("application/json".toMediaType()))
        // The token comes from the response header and is null if the header is absent.
        LunaConfig.getConfig().accessToken = OkHttpClient().newCall(request.build()).execute().use { it.header("x-access-token") }
        val repository = UserRepository(BrabeFenAPIRestAdapter.getAPI())

        // The first name read back matches the one given at sign-up.
        assertEquals("Carol", repository.updateAndGetUserInfo()!!.getFirstName())
        // Success<*> because the result's type argument can't be checked at run time.
        assertTrue(repository.linkAccount("step", "google", "code") is AuResult.Success<*>)
        // Unlinking the same provider also succeeds.
        assertTrue(repository.delinkAccount("step", "google") is AuResult.Success<*>)
    }

    @Test
    fun unreachableCloudGivesNoUserAndAFailedLink() = runBlocking {
        // The server is stopped first, and this test sets no token of its own.
        server.stop()
        val repository = UserRepository(BrabeFenAPIRestAdapter.getAPI())
        // With the cloud unreachable, the result is null rather than a thrown exception.
        assertNull(repository.updateAndGetUserInfo())
        assertTrue(repository.linkAccount("step", "google", "code") is AuResult.Failure)
    }
}
