/*
 * Checks BrabeFenAPIClientWrapper against CloudApiRule's server: which account's linked apps it
 * returns, what it gives when the server is down, and how lock lookups and user adds come back.
 * Accounts are signed up with direct HTTP calls, whose tokens come from a response header.
 * LunaConfig's token is set before each wrapper call that must act as an account. Depending on the
 * call, results come as ApiSuccessResponse or ApiUnreachableResponse, as AuResult, or as a thrown
 * HttpException.
 */
package com.brabefen.luna.network.http

import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import retrofit2.HttpException
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.network.ApiUnreachableResponse
import kotlinx.coroutines.runBlocking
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

/** The wrapper's calls go to the API root the setting names, as the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class BrabeFenAPIClientWrapperTest {

    @get:Rule
    val server = CloudApiRule()

    /** Signs up on the server and returns the session token it hands back. */
    private fun signUp(email: String): String = call("users", null, """{"email":"$email","password":"pw"}""", "POST")

    /**
     * The token header is added only when a token is given, since sign-up sends none.
     */
    private fun call(path: String, token: String?, json: String, method: String): String {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        // Returns the response's x-access-token header, or an empty string when it is missing.
        return OkHttpClient().newCall(request.build()).execute().use { it.header("x-access-token").orEmpty() }
    }

    @Test
    fun linkedAppsAreThoseOfTheSignedInAccount() = runBlocking {
        val alice = signUp("alice@example.com")
        val bob = signUp("bob@example.com")
        // Only the first account gets a linked app; the second keeps none.
        call("users/apps/mine", alice, """[{"partnerId":"p1","name":"Partner"}]""", "PUT")
        // One wrapper serves both accounts: changing the token in LunaConfig between calls changes
        // the account.
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())

        LunaConfig.getConfig().accessToken = alice
        val alicesApps = wrapper.getMyApps()
        LunaConfig.getConfig().accessToken = bob
        val bobsApps = wrapper.getMyApps()

        assertEquals(listOf("p1"), (alicesApps as ApiSuccessResponse).body.map { it.partnerId })
        assertEquals(emptyList<String>(), (bobsApps as ApiSuccessResponse).body.map { it.partnerId })
    }

    @Test
    fun aServerThatCannotBeReachedGivesAnUnreachableResponse() = runBlocking {
        // With the server stopped the call cannot connect, and it comes back as
        // ApiUnreachableResponse rather than throwing.
        server.stop()

        assertTrue(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()).getMyApps() is ApiUnreachableResponse)
    }

    @Test
    fun aLockNobodyHasIsNotFoundWhileAnAddedOneCarriesItsNewUser() = runBlocking {
        LunaConfig.getConfig().accessToken = signUp("owner@example.com")
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // The cast fails the test if the result is not AuResult.Success.
        val houseId = (wrapper.createHouse("Home") as AuResult.Success).value.houseID
        val lockId = (wrapper.addLockToHouse(houseId, AddLockToHouseRequest(lockID = "L1", name = "Door")) as AuResult.Success).value.lockID!!

        // Adds the user with type "user", which is read back below.
        wrapper.addUserToLock("Guest One", "guest-1", lockId, "user")

        val missing = runCatching { wrapper.getLockInfo("no-such-lock") }.exceptionOrNull()
        // getLockInfo throws an HttpException for an unknown lock instead of returning a failure
        // result, and runCatching captures it.
        assertEquals(404, (missing as HttpException).code())
        // The locks JSON is keyed by lock ID, and each lock's users by user ID.
        val users = (wrapper.getUserLocksJson() as AuResult.Success).value.getAsJsonObject(lockId).getAsJsonObject("users")
        assertEquals("user", users.getAsJsonObject("guest-1").get("UserType").asString)
    }
}
