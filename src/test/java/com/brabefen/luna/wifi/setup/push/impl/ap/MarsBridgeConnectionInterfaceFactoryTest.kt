/*
 * Wraps fake BrabeFenAPBridgeAPI objects in MarsCommunicationsAPIWrapper and checks how the
 * wrapper reshapes their responses. A 200 credentials reply with no body is turned into an
 * unsuccessful response. The 400 error bodies from the device info and public-key credential calls
 * are carried whole, as text under an "error" key. Fake members that a test does not reach throw
 * through error(), so any unexpected call fails the test.
 */
package com.brabefen.luna.wifi.setup.push.impl.ap

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import retrofit2.Response

/** What the bridge's credentials post turns into. */
class MarsBridgeConnectionInterfaceFactoryTest {

    /** A bridge that answers the credentials post with 200 and no body. */
    private val bridge = object : BrabeFenAPBridgeAPI {
        override suspend fun getDeviceInfo(): Response<ResponseBody> = error("not used here")
        override suspend fun getEncryptionAlgorithmAndPublicKey(): Response<JsonObject> = error("not used here")
        override suspend fun postPublicKeyEncryptedWifiCredentials(body: RequestBody): Response<ResponseBody> = error("not used here")
        // Response.success(null) gives status 200 with a null body.
        override suspend fun postWifiCredentials(body: RequestBody): Response<ResponseBody> = Response.success(null)
    }

    @Test
    fun anEmptyReplyToTheCredentialsIsAnError() = runBlocking {
        val response = MarsBridgeConnectionInterfaceFactory.MarsCommunicationsAPIWrapper(bridge)
            .postWifiCredentials("{}".toRequestBody())
        assertFalse(response.isSuccessful)
    }

    @Test
    fun theBridgesErrorBodyIsCarriedWholeInTheErrorReply() = runBlocking {
        val refusal = "{\"code\":\"WRONG_KEY\"}"
        val refusing = object : BrabeFenAPBridgeAPI {
            override suspend fun getDeviceInfo(): Response<ResponseBody> = Response.error(400, refusal.toResponseBody())
            override suspend fun getEncryptionAlgorithmAndPublicKey(): Response<JsonObject> = error("not used here")
            override suspend fun postPublicKeyEncryptedWifiCredentials(body: RequestBody): Response<ResponseBody> =
                Response.error(400, refusal.toResponseBody())
            override suspend fun postWifiCredentials(body: RequestBody): Response<ResponseBody> = error("not used here")
        }
        val api = MarsBridgeConnectionInterfaceFactory.MarsCommunicationsAPIWrapper(refusing)
        for (response in listOf(api.getDeviceInfo(), api.postPublicKeyEncryptedWifiCredentials("{}".toRequestBody()))) {
            // The error body must parse as a JSON object whose "error" field, read as a string,
            // equals the bridge's original body text, so the body is nested as text rather than
            // merged in.
            assertEquals(refusal, JsonParser.parseString(response.errorBody()!!.string()).asJsonObject["error"].asString)
        }
    }
}
