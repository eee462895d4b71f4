/*
 * Builds the Retrofit client for the REST API on top of an OkHttp client that stamps every request
 * with fixed headers and the current access token. Builder.build assembles timeouts, the header
 * interceptor, optional body logging and optional public-key pinning, and createClient turns the
 * result into a BrabeFenRESTApi. The interceptor reads the shared BrabeFen.accessToken on each
 * request, so a token set later applies without rebuilding the client.
 */
package com.quabevan.network

import android.annotation.SuppressLint
import android.os.Build

import com.quabevan.BrabeFen
import com.quabevan.model.LoginResponse
import com.quabevan.model.QueryParameterConverterFactory
import com.quabevan.util.TokenExpiredError
import com.quabevan.util.getAppFlavor
import com.quabevan.util.parseAccessTokenToJson
import com.quabevan.util.gson.GsonSingleton
import com.google.gson.Gson

import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.TimeUnit

import javax.net.ssl.X509TrustManager

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create

class BrabeFenRESTAdapter {
    /**
     * Each build call creates a fresh OkHttp client and Retrofit instance from these values.
     */
    class Builder(
        val appFlavor: String,
        val apiRoot: String,
        val apiKey: String,
        val pubKey: String,
        val engId: String? = null,
        val version: String,
        val tokenExpiredCallback: (() -> Unit)?,
        val needCertPin: Boolean
    ) {
        fun build(): Retrofit {
            val builder = OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
            //Request header interceptor
            builder.addInterceptor(
                BrabeFenHeaderInterceptor(
                    apiRoot = apiRoot,
                    appFlavor = appFlavor,
                    apiKey = apiKey,
                    tokenExpiredCallback = tokenExpiredCallback,
                    engId = engId,
                    acceptVersion = version
                )
            )
            // Logging is added after the header interceptor, so logged requests show the headers
            // that interceptor set.
            if (BrabeFen.debugMode) {
                val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
                //keep credentials out of the log output
                logging.redactHeader("x-access-token")
                logging.redactHeader("x-api-key")
                //Request Log interceptor
                builder.run { addInterceptor(logging) }
            }
            // Pinning uses a TLSv1.2 context whose only trust manager is PubKeyManager, and the
            // same manager is handed to OkHttp together with the socket factory.
            if (needCertPin) {
                try {
                    val sslContext = javax.net.ssl.SSLContext.getInstance("TLSv1.2")
                    val pkm = PubKeyManager(pub = pubKey)
                    sslContext.init(null, arrayOf(pkm), java.security.SecureRandom())
                    val sslSocketFactory = sslContext.socketFactory
                    builder.sslSocketFactory(sslSocketFactory, pkm)
                } catch (e: java.security.NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: java.security.KeyManagementException) {
                    e.printStackTrace()
                }
            }
            val gson = GsonSingleton.gson

            // Converter factories are consulted in the order they are added, so Gson gets the
            // first chance at each type. validateEagerly makes create() check every API method up
            // front, so a bad annotation fails when the client is built rather than on the first
            // call.
            return Retrofit.Builder()
                .baseUrl(apiRoot)
                .addConverterFactory(
                    GsonConverterFactory.create(gson)
                )
                .addConverterFactory(
                    QueryParameterConverterFactory.create()
                )
                .validateEagerly(true)
                .client(builder.build())
                .build()
        }
    }

    companion object {
        internal fun createClient(builder: Builder): BrabeFenRESTApi = builder.build().create()
    }

    class BrabeFenHeaderInterceptor(
        apiRoot: String,
        appFlavor: String,
        apiKey: String,
        engId: String?,
        acceptVersion: String,
        val tokenExpiredCallback: (() -> Unit)?
    ) : Interceptor {

        companion object

        fun buildUserAgent(appFlavor: String) = with(StringBuilder(60)) {
            append(getAppFlavor(appFlavor))
            append("/")
            append("SDK-")
            append("11.8.8.19")
            append(" (Android; SDK ")
            append(Build.VERSION.SDK_INT)
            append("; ")
            append(Build.MODEL)
            append(")")
        }.toString()

        val headers: Headers =
            Headers.Builder()
                .add("x-api-key", apiKey)
                .add("User-Agent", buildUserAgent(appFlavor))
                .add("x-branding", appFlavor)
                .add("content-type", "application/json")
                .add("accept-version", acceptVersion)
                .add("x-sdk-version", "1.8.4")
                .apply {
                    //the engineering id header is only sent to the dev API
                    if ("https://api-dev.smartlock.example/" == apiRoot && !engId.isNullOrBlank()) {
                        add("x-eng-id", engId!!)
                    }
                }
                .build()


        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val builder = request.newBuilder()
            // headers() replaces every header on the request with the fixed set, so only
            // accept-version from the original request is carried back over below.
            builder.headers(headers)
            // This is read from the untouched original request, so a per-call accept-version
            // overrides the default passed to the builder.
            val acceptVersion = request.header("accept-version")
            if (acceptVersion == null) {
                builder.header("accept-version", headers["accept-version"] ?: "0.0.1")
            } else {
                builder.header("accept-version", acceptVersion)
            }
            BrabeFen.accessToken?.let {
                if (it.isNotBlank()) {
                    // The token is turned into JSON by parseAccessTokenToJson and read as a
                    // LoginResponse only to get its expiry time.
                    val loginResponse =
                        Gson().fromJson(parseAccessTokenToJson(it), LoginResponse::class.java)
                    // Expiry is checked in whole seconds and strictly: with the time at 1000 s, an
                    // expTime of 999 throws, while an expTime of 1000 still proceeds.
                    if (System.currentTimeMillis() / 1000 > loginResponse.expTime.toLong())
                    {
                        tokenExpiredCallback?.invoke()
                        // Throwing stops the chain, so no request leaves with an expired token;
                        // the callback runs before the throw.
                        throw TokenExpiredError.TokenExpiredException()
                    }
                    builder.header("x-access-token", it)
                }
            }

            return chain.proceed(builder.build())
        }
    }

    /**
     * Pins by key rather than by certificate: pub must be the hex of the server key's encoded
     * form, so a renewed certificate with the same key still passes.
     */
    class PubKeyManager(val pub: String) : X509TrustManager {
        @SuppressLint("TrustAllX509TrustManager")
        override fun checkClientTrusted(
            xcs: Array<out X509Certificate>,
            string: String
        ) {
        }

        override fun checkServerTrusted(
            xcs: Array<out X509Certificate>?,
            string: String
        ) {
            if (xcs == null) {
                throw IllegalArgumentException("checkServerTrusted: X509Certificate array is null")
            } else if (xcs.isEmpty()) {
                throw IllegalArgumentException("checkServerTrusted: X509Certificate is empty")
            }
            // Only the first certificate, the server's own, is compared, and a non-RSA key makes
            // this cast throw ClassCastException.
            val key: RSAPublicKey = xcs.get(0).publicKey as RSAPublicKey
            // The encoded key is read as an unsigned number and printed in hex without leading
            // zeros, so bytes 0A FF give "aff". pub must omit leading zeros too, and it may use
            // either case.
            val encoded = BigInteger(1, key.encoded)
            if (!pub.equals(encoded.toString(16), ignoreCase = true)) {
                throw CertificateException(
                    "checkServerTrusted: Expected public key: "
                            + pub + ", got public key:" + encoded.toString(16)
                )
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
}
