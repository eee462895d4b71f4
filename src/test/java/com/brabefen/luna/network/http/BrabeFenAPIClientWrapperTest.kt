package com.brabefen.luna.network.http

import com.brabefen.luna.standin.CloudApiServer
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.network.ApiUnreachableResponse
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class BrabeFenAPIClientWrapperTest {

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
    }

    @Test
    fun linkedAppsComeFromTheServerTheSettingNames() = runBlocking {
        val body = """[{"partnerId":"p1","name":"Partner"}]""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "users/apps/mine").put(body).build()).execute().close()

        val response = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()).getMyApps()

        assertTrue(response is ApiSuccessResponse)
        assertEquals(listOf("p1"), (response as ApiSuccessResponse).body.map { it.partnerId })
    }

    @Test
    fun aServerThatCannotBeReachedGivesAnUnreachableResponse() = runBlocking {
        val gone = CloudApiServer(0).apply { start() }
        System.setProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY, gone.baseUrl())
        gone.stop()

        val response = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()).getMyApps()

        assertTrue(response is ApiUnreachableResponse)
    }
}
