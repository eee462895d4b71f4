/*
 * Calls HouseRepo through BrabeFen.restClient() against the server from CloudApiRule. One test
 * signs up over HTTP and creates a house; the other calls without signing in and expects a 401
 * failure. BrabeFen.accessToken is shared state, cleared after each test.
 */
package com.quabevan.data

import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.BrabeFen
import com.quabevan.network.AuResult
import com.quabevan.network.HttpExceptionWrapper
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device library's house calls reach the cloud at the app's API root, as the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class HouseRepoTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun signOut() {
        // Clears the token so the next test starts signed out.
        BrabeFen.accessToken = null
    }

    private fun signUp(email: String): String {
        val request = Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"$email","password":"pw"}""".toRequestBody("application/json".toMediaType())).build()
        // A missing token header becomes an empty string instead of failing here.
        return OkHttpClient().newCall(request).execute().use { it.header("x-access-token").orEmpty() }
    }

    @Test
    fun aNewHouseHasTheSignedInUserAsItsOwner() = runBlocking {
        BrabeFen.accessToken = signUp("owner@example.com")

        val created = HouseRepo(BrabeFen.restClient()).createHouse("Home")

        val house = (created as AuResult.Success).value
        assertEquals("Home", house.houseName)
        // The creator appears in the house's user map as superuser, and as no one else.
        assertEquals(listOf("superuser"), house.users.values.toList())
    }

    @Test
    fun aRefusedCallIsAFailureWithTheServersAnswer() = runBlocking {
        // No token has been set, so the server refuses the call.
        val created = HouseRepo(BrabeFen.restClient()).createHouse("Home")

        val error = (created as AuResult.Failure).error
        assertEquals(401, (error as HttpExceptionWrapper).code())
    }
}
