package com.quabevan.data

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiServer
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device library's house calls reach the cloud at the app's API root, as the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class HouseRepoTest {

    private val server = CloudApiServer(0)

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY, server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY)
        BrabeFen.accessToken = null
    }

    private fun signUp(email: String): String {
        val request = Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"$email","password":"pw"}""".toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { it.header("x-access-token").orEmpty() }
    }

    @Test
    fun aNewHouseHasTheSignedInUserAsItsOwner() = runBlocking {
        BrabeFen.accessToken = signUp("owner@example.com")

        val created = HouseRepo(BrabeFen.restClient()).createHouse("Home")

        val house = (created as AuResult.Success).value
        assertEquals("Home", house.houseName)
        assertEquals(listOf("superuser"), house.users.values.toList())
    }

    @Test
    fun aRefusedCallIsAFailureWithTheServersAnswer() = runBlocking {
        val created = HouseRepo(BrabeFen.restClient()).createHouse("Home")

        val error = (created as AuResult.Failure).error
        assertEquals(401, (error as HttpExceptionWrapper).code())
    }
}
