package com.brabefen.luna.wifi.setup.push.impl.ap

import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.network.http.JSONObjectConverterFactory
import com.brabefen.luna.utils.withDebugOption
import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper
import com.brabefen.luna.wifi.setup.push.intf.CommunicationsAPI
import com.brabefen.luna.wifi.setup.push.intf.WifiDeviceConnectionInterfaceFactory
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.google.gson.JsonObject
import java.net.Proxy
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the communications API for talking with the bridge's AP HTTP API.
 */
class MarsBridgeConnectionInterfaceFactory(
) : WifiDeviceConnectionInterfaceFactory {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(MarsBridgeConnectionInterfaceFactory::class.java.simpleName)
    }
    /**
     * This method would build the bridge API.
     * @param networkWrapper NetworkConnectionWrapper
     * @return CommunicationsAPI
     */
    override fun buildConnectionInterface(networkWrapper: NetworkConnectionWrapper
    ): CommunicationsAPI {
        // Each call builds a new client and Retrofit instance bound to this wrapper's network. The
        // network's socket factory sends traffic over that network instead of the default route.
        // NO_PROXY keeps requests to the bridge's address (the setting luna.bridge.setupRoot, else its
        // fixed one) off any system proxy.
        // validateEagerly makes bad interface annotations fail at create time, not on the first
        // call.
        logger.debug("Creating bridge API for specific network {}", networkWrapper.network)
        /*
        Configure the http client to use a no proxy, enable detailed logging for debug builds,
        and apply the network interface socket factory so that the connection honors the
        network wrapper
         */
        val httpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .addInterceptor(HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BASIC.withDebugOption(
                    HttpLoggingInterceptor.Level.BODY)))
            .socketFactory(networkWrapper.network.socketFactory)

        /*
        Construct the retrofit client
         */
        val retrofit = Retrofit.Builder().baseUrl(System.getProperty("luna.bridge.setupRoot") ?: "http://192.168.10.1/")
            .validateEagerly(true)
            .addConverterFactory(JSONObjectConverterFactory())
            .addConverterFactory(GsonConverterFactory.create(GsonSingleton.get()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient.build())
            .build()

        /*
        Build the API interface and wrap it in the Mars communications API.
         */
        return retrofit.create(BrabeFenAPBridgeAPI::class.java)
            .let{ bridgeAPI -> MarsCommunicationsAPIWrapper(bridgeAPI) }

    }

    /**
     * Communications API wrapper that turns the bridge's credential responses into JSON responses.
     */
    class MarsCommunicationsAPIWrapper internal constructor(
        bridgeApi: BrabeFenAPBridgeAPI
    ) : BridgeAPCommunicationsAPIWrapper(
            mBridgeAPI = bridgeApi
        ) {

        /**
         * On success the bridge's body is discarded and replaced with {"success":"true"}. The raw
         * response is kept, so status and headers pass through.
         */
        override suspend fun postWifiCredentials(body: RequestBody): Response<JsonObject> {
            // a successful response is replaced by a JSON success object

            val apiResponse = try {
                ApiResponse.create(mBridgeAPI.postWifiCredentials(body))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates. Otherwise it
                // would turn into an error response.
                throw e
            } catch (e: Exception) {
                // Every other exception becomes an error response, so this method never throws for
                // network or parse failures.
                ApiResponse.create(e, null)
            }

            return when (val response = apiResponse){
                is ApiSuccessResponse -> {
                    //we have gotten a responseBody
                    val responseBody = response.body

                    val json = JsonObject()
                    // The value is the string "true", not a JSON boolean.
                    json.addProperty("success", "true")
                    Response.success(json, response.rawResponse)
                }
                is ApiEmptyResponse -> {
                    // A success status with no body is still treated as an error, built from an
                    // unexpected-empty-response exception.
                    val apiErrorResponse = ApiResponse.create<JsonObject>(
                        NullPointerException("Unexpected Empty Response: ${response.rawResponse}"),
                        null
                    )

                    Response.error(
                        "{\"error\":\"${apiErrorResponse.errorBody?.string() ?: ""}\"}"
                            .toResponseBody("application/json".toMediaTypeOrNull()),
                        apiErrorResponse.rawResponse)
                }
                is ApiErrorResponse -> {
                    // Reading errorBody with string() consumes it. The text is wrapped as
                    // {"error":"<text>"}, with an empty string when there is no body.
                    Response.error(
                        JsonObject().apply { addProperty("error", response.errorBody?.string() ?: "") }.toString()
                            .toResponseBody("application/json".toMediaTypeOrNull()),
                        response.rawResponse)
                }
            }

        }
    }

}
