package com.brabefen.luna.repository

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiServer
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in account as the cloud knows it, and what happens when the cloud can't be reached. */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {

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
        LunaConfig.getConfig().accessToken = null
    }

    @Test
    fun signedInUserComesFromTheCloudAndLinksAnAccount() = runBlocking {
        val request = Request.Builder().url(server.baseUrl() + "users")
            .post("""{"email":"carol@example.com","firstName":"Carol","password":"pw"}""".toRequestBody("application/json".toMediaType()))
        LunaConfig.getConfig().accessToken = OkHttpClient().newCall(request.build()).execute().use { it.header("x-access-token") }
        val repository = UserRepository(BrabeFenAPIRestAdapter.getAPI())

        assertEquals("Carol", repository.updateAndGetUserInfo()!!.getFirstName())
        assertTrue(repository.linkAccount("step", "google", "code") is AuResult.Success<*>)
        assertTrue(repository.delinkAccount("step", "google") is AuResult.Success<*>)
    }

    @Test
    fun unreachableCloudGivesNoUserAndAFailedLink() = runBlocking {
        server.stop()
        val repository = UserRepository(BrabeFenAPIRestAdapter.getAPI())
        assertNull(repository.updateAndGetUserInfo())
        assertTrue(repository.linkAccount("step", "google", "code") is AuResult.Failure)
    }
}
