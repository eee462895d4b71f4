/*
 * Adapts a BrabeFenAPBridgeAPI to the CommunicationsAPI contract by turning its replies into
 * Response<JsonObject> values. Three of the four calls run inside a try that rethrows coroutine
 * cancellation and wraps any other exception as an ApiResponse. A when over the success, empty and
 * error variants then builds the result. Success bodies are read as text and parsed with the
 * shared Gson instance, and errors are repackaged as JSON bodies. errorToResponse is shared by the
 * two credential posts and turns a socket timeout into a success.
 */
package com.brabefen.luna.wifi.setup.push.impl.ap

import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.utils.setCustomResponseOK
import com.brabefen.luna.wifi.setup.push.intf.CommunicationsAPI
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.google.gson.JsonObject
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.io.readText
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Response

open class BridgeAPCommunicationsAPIWrapper(val mBridgeAPI: BrabeFenAPBridgeAPI) : CommunicationsAPI {
    companion object {
        /**
         * One logger shared by all instances, named after the class's simple name.
         */
        val logger: Logger = LoggerFactory.getLogger(BridgeAPCommunicationsAPIWrapper::class.java.simpleName)
    }

    override suspend fun getDeviceInfo(): Response<JsonObject> {
        val apiResponse = try {
            ApiResponse.create(mBridgeAPI.getDeviceInfo())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponse.create(e, null)
        }
        return when (apiResponse) {
            is ApiSuccessResponse -> {
                // Reads the whole body into a string before parsing. This parse runs outside the
                // try, so anything it throws reaches the caller.
                val body = apiResponse.body.charStream().readText()
                Response.success<JsonObject>(
                    GsonSingleton.get().fromJson(body, JsonObject::class.java),
                    apiResponse.rawResponse
                )
            }
            is ApiEmptyResponse -> {
                // A synthetic exception is wrapped as an error response so that an empty reply is
                // reported the same way as a failed call.
                val response = ApiResponse.create<JsonObject>(
                    NullPointerException("Unexpected Empty Response: " + apiResponse.rawResponse),
                    null
                )

                // A missing error body becomes "", giving {"error":""}. Here the JSON is built by
                // string interpolation rather than through JsonObject.
                val errorText = response.errorBody?.string() ?: ""
                Response.error<JsonObject>(
                    "{\"error\":\"$errorText\"}".toResponseBody("application/json".toMediaTypeOrNull()),
                    response.rawResponse
                )
            }
            is ApiErrorResponse -> {
                // string() reads and consumes the error body, so it can be read only once.
                val errorText = apiResponse.errorBody?.string() ?: ""
                Response.error<JsonObject>(
                    JsonObject().apply { addProperty("error", errorText) }.toString().toResponseBody("application/json".toMediaTypeOrNull()),
                    apiResponse.rawResponse
                )
            }
        }
    }

    override suspend fun getEncryptionAlgorithmAndPublicKey(): Response<JsonObject> {
        // The reply is passed through unwrapped, so both exceptions and error responses reach the
        // caller unchanged.
        return mBridgeAPI.getEncryptionAlgorithmAndPublicKey()
    }

    override suspend fun postPublicKeyEncryptedWifiCredentials(body: RequestBody): Response<JsonObject> {
        val apiResponse = try {
            val response = mBridgeAPI.postPublicKeyEncryptedWifiCredentials(body)
            logger.debug("Response result = $response")
            ApiResponse.create(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponse.create(e, null)
        }
        return when (apiResponse) {
            is ApiSuccessResponse -> {
                apiResponse.body
                // The reply body is ignored. Any success becomes the fixed object
                // {"success":"true"}, where "true" is a string, while the real raw response is
                // kept.
                Response.success<JsonObject>(
                    GsonSingleton.get().fromJson("{\"success\":\"true\"}", JsonObject::class.java),
                    apiResponse.rawResponse
                )
            }

            is ApiEmptyResponse -> {
                // An empty reply counts as success here, whereas postWifiCredentials treats an
                // empty reply as an error.
                Response.success<JsonObject>(
                    GsonSingleton.get().fromJson("{\"success\":\"true\"}", JsonObject::class.java),
                    apiResponse.rawResponse
                )
            }

            is ApiErrorResponse -> {
                errorToResponse(apiResponse)
            }
        }
    }

    override suspend fun postWifiCredentials(body: RequestBody): Response<JsonObject> {
        val apiResponse = try {
            val response = mBridgeAPI.postWifiCredentials(body)
            logger.debug("Response result = $response")
            ApiResponse.create(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponse.create(e, null)
        }
        return when (apiResponse) {
            is ApiSuccessResponse -> {
                val body = apiResponse.body.charStream().readText()

                Response.success(GsonSingleton.get().fromJson(body, JsonObject::class.java), apiResponse.rawResponse)
            }
            is ApiEmptyResponse -> {
                // This synthetic error is not a SocketTimeoutException, so errorToResponse sends
                // it down the HTTP error branch.
                val response = ApiResponse.create<JsonObject>(
                    NullPointerException("Unexpected Empty Response: " + apiResponse.rawResponse),
                    null
                )
                errorToResponse(response)
            }
            is ApiErrorResponse -> {
                errorToResponse(apiResponse)
            }
        }
    }

    /**
     * A SocketTimeoutException becomes a successful Response with the body {"msg":" Socket Timeout
     * Exception "}. Other errors become an error Response whose body is {"error": text}. For
     * example, a timeout while posting credentials gives the caller isSuccessful() == true.
     */
    fun <T> errorToResponse(apiErrorResponse: ApiErrorResponse<T>): Response<JsonObject> {
        // Special handling for Socket Timeout being thrown from mBridgeAPI.
        return if (apiErrorResponse.error is SocketTimeoutException) {
            logger.debug("Is SocketTimeoutException")
            // The status line comes from setCustomResponseOK. Only the URL is copied from the
            // failed call's request into the synthetic response.
            val fakeOkResponse = okhttp3.Response.Builder()
                .setCustomResponseOK()
                .request(
                    Request.Builder()
                        .url(apiErrorResponse.rawResponse.request.url)
                        .build()
                )
                .build()

            Response.success<JsonObject>(
                GsonSingleton.get().fromJson("{\"msg\":\" Socket Timeout Exception \"}", JsonObject::class.java),
                fakeOkResponse
            )
        } else {
            logger.debug("Some other than SocketTimeoutException")
            // A null error body falls back to "", so the result is {"error":""}.
            val errorText = apiErrorResponse.errorBody?.string() ?: ""
            Response.error<JsonObject>(
                JsonObject().apply { addProperty("error", errorText) }.toString().toResponseBody("application/json".toMediaTypeOrNull()),
                apiErrorResponse.rawResponse
            )
        }
    }
}
