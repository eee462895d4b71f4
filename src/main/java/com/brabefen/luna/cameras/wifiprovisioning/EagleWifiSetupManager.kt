/*
 * Joins a camera's open Wi-Fi access point and talks to the camera over HTTP on that network. It
 * reads the camera's device info, signature and optional Wi-Fi scan, then sends the user's Wi-Fi
 * credentials encrypted with an RSA public key. API 29 and newer connect through
 * WifiManagerCompat; older releases add a WifiConfiguration and connect through APUtils. The
 * fields cameraAp, networkId and connectionWrapper hold the state for one camera session.
 * getCameraSetupInfo should run first, because getWifiSetupApi needs the stored cameraAp to rejoin
 * a dropped connection. provisionWifiNetwork and a successful triggerCameraRescan end the session
 * by calling disconnect.
 */
package com.brabefen.luna.cameras.wifiprovisioning

import android.annotation.SuppressLint
import android.app.Application
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.cameras.analytics.Analytics
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingEvent
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingStage
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingState
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.orchestra.util.mapSus
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.NetworkConnectionListener
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.withDebugOption
import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper
import com.brabefen.luna.utils.wifi.WifiManagerCompat
import com.brabefen.luna.wifi.setup.APUtils
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault
import com.google.gson.JsonObject
import java.io.StringReader
import java.net.Proxy
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.slf4j.LoggerFactory
import org.spongycastle.util.io.pem.PemReader
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Nothing here is synchronized. Every connect, disconnect and API lookup reads or replaces the
 * mutable fields below.
 */
class EagleWifiSetupManager @Inject constructor(
    private val context: Application,
    private val analytics: Analytics,
    private val networkConnectionListener: NetworkConnectionListener,
    private val wifiManager: WifiManager
) {

    data class CameraAP(val ssid: String, val bssid: String?)
    /**
     * signature is null when the signature request fails, because getCameraSetupInfo still returns
     * Success in that case.
     */
    data class CameraSetupInfo(val signature: String?, val deviceInfo: EagleDeviceInfoDto? = null, val wifiScanResult: EagleWifiScanResult? = null)
    /**
     * A null password is still added under "key" and appears as JSON null in the encrypted
     * payload.
     */
    data class WifiNetworkInfo(val ssid: String, val password: String?)

    /**
     * Stored by getCameraSetupInfo before connecting. getWifiSetupApi uses it to rejoin the AP
     * when no network is held.
     */
    private var cameraAp: CameraAP? = null
    /**
     * Only connectLegacy writes this and only the pre-Q branch of disconnect reads it. On Q and
     * later it stays 0, and a failed addNetwork stores -1 as is.
     */
    private var networkId: Int = 0 // Network ID of the phone's Wi-Fi configuration for the camera's AP
    /**
     * Holds the live AP connection. connectToNetwork replaces it, disconnect closes and clears it,
     * and a null network here makes getWifiSetupApi try to rejoin.
     */
    private var connectionWrapper: NetworkConnectionWrapper? = null

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectUsingCompat(cameraAp: CameraAP): AuResult<NetworkConnectionWrapper> {
        val result = WifiManagerCompat.create(context)
            .connectToDeviceNetwork(cameraAp.ssid, cameraAp.bssid)
        if (result.isError) {
            logger.error("Can't connect to wifi network error: ${result.error?.message}")
            return AuResult.Failure(result.error.orDefault("Can't connect to wifi network"))
        }
        return AuResult.Success(result.requireSuccess())
    }

    @SuppressLint("MissingPermission")
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun connectToNetwork(cameraAP: CameraAP): AuResult<NetworkConnectionWrapper> {
        logger.info("Connecting to network with SSID: ${cameraAP.ssid}, BSSID: ${cameraAP.bssid}")

        // The range Q..Int.MAX_VALUE selects API 29 and every later release; anything below it
        // takes the legacy path.
        val result = when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.Q..Int.MAX_VALUE -> connectUsingCompat(cameraAP)
            else -> connectLegacy(cameraAP)
        }

        if (result is AuResult.Failure) {
            logger.error("Error joining the device's AP network")
        }

        // Runs only on success. The previous wrapper is closed only when it is a different
        // instance, so getting the same wrapper back does not close the live connection.
        return result.map {
            connectionWrapper?.takeIf { old -> old !== it.value }?.close()
            connectionWrapper = it.value
            it.value
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectLegacy(cameraAp: CameraAP): AuResult<NetworkConnectionWrapper> {
        val wifiConfig = WifiConfiguration().apply {
            // WifiConfiguration expects a plain SSID in double quotes. The match on
            // configuredNetworks below compares against that quoted form.
            SSID = "\"${cameraAp.ssid}\""
            BSSID = cameraAp.bssid
            // Key management NONE describes an open network with no passphrase.
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }

        // configuredNetworks can be null. In that case no match is found and a new configuration
        // is added.
        val existingNetworkConfig = wifiManager.configuredNetworks?.firstOrNull {
            wifiConfig.SSID == it.SSID
        }

        if (existingNetworkConfig != null) {
            logger.debug("Phone is already configured for ${existingNetworkConfig.SSID}, disabling network before continuing.")
            // Reuses the id of the matching saved configuration rather than adding a duplicate
            // entry.
            networkId = existingNetworkConfig.networkId
        } else {
            networkId = wifiManager.addNetwork(wifiConfig)
        }
        if (!wifiManager.isWifiEnabled) {
            logger.warn("Wifi turned off.  Attempting to enable.")
            // If the radio is off and cannot be switched on, the method fails here before any
            // connect attempt.
            if (!wifiManager.setWifiEnabled(true)) {
                return AuResult.Failure(Throwable("Wifi is disabled and could not be enabled"))
            }
            logger.info("Successfully enabled the wifi radio")
        }
        logger.info("Wifi enabled")

        // Asks for a Wi-Fi, non-VPN network. Removing TRUSTED, which requests carry by default,
        // lets the camera's network match even though it lacks that capability.
        val networkRequest = NetworkRequest.Builder().apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }.build()

        val result = APUtils.connectToWifiNetwork(
            context,
            wifiManager,
            networkId,
            networkRequest,
            cameraAp.ssid
        )
        if (result.isError) {
            logger.error("Can't connect to wifi error: ${result.error?.message}")
            return AuResult.Failure(result.error.orDefault("Can't connect to wifi network"))
        }
        return AuResult.Success(result.requireSuccess())
    }

    /**
     * Disconnect from the device's Wi-Fi AP network.
     */
    internal fun disconnect() {
        // Before Q the saved configuration is disconnected and forgotten by networkId. On every
        // version the wrapper is closed and cleared, so the next API lookup has to reconnect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) APUtils.disconnectAndForgetWifiNetwork(wifiManager, networkId)
        connectionWrapper?.close()
        connectionWrapper = null
        logger.info("Disconnected from the camera's AP network")
    }

    /**
     * Sends the JSON {"ssid","key"} as raw RSA ciphertext with an octet-stream type. No JSON
     * encoding is applied to the body.
     */
    private fun buildCredentialsBody(wifiInfo: WifiNetworkInfo, publicKeyString: String): RequestBody {
        val payload = JsonObject().apply {
            addProperty("ssid", wifiInfo.ssid)
            addProperty("key", wifiInfo.password)
        }
        val encrypted = encryptCredentialsV5(publicKeyString, payload)
        return encrypted.toRequestBody("application/octet-stream".toMediaTypeOrNull())
    }

    @VisibleForTesting
    fun encryptCredentialsV5(publicKeyString: String, json: JsonObject): ByteArray {
        logger.info("Encrypting Wi-Fi credentials using V5 algorithm")

        // Create the public key object
        val pemReader = PemReader(StringReader(publicKeyString))
        // publicKeyString must be PEM text whose block contains a DER X.509 SubjectPublicKeyInfo
        // for an RSA key.
        val publicKeySpec = X509EncodedKeySpec(pemReader.readPemObject().content)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec)

        // Encrypt the data
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, publicKey)
        }
        return cipher.doFinal(json.toString().toByteArray(charset = StandardCharsets.UTF_8))
    }

    fun createApi(network: Network): AuResult<WifiSetupApi> {
        // The client bypasses any proxy and logs BASIC, or BODY under the debug option. It opens
        // sockets through the camera network's factory, so requests go over the AP and not over
        // another default network.
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .addInterceptor(
                HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC.withDebugOption(HttpLoggingInterceptor.Level.BODY))
            )
            .socketFactory(
                network.socketFactory ?: return AuResult.Failure(Throwable())
            )
            .build()

        return AuResult.Success(
            Retrofit.Builder()
                .baseUrl(System.getProperty("luna.camera.setupRoot") ?: "http://192.168.10.1/")
                .validateEagerly(true)
                .addConverterFactory(GsonConverterFactory.create(GsonSingleton.get()))
                .client(client)
                .build().create(WifiSetupApi::class.java)
        )
    }

    /**
     * Gets the onboarding signature from the camera.
     */
    private suspend fun getCameraSignature(): AuResult<String> {
        // If no API can be built, that failure is returned as is. Otherwise the signature counts
        // only when the response is 2xx and carries a "signature" field.
        return getWifiSetupApi().mapSus { success ->
            val response = success.value.getDeviceSignature()
            val signature = if (response.isSuccessful) response.body()?.get("signature")?.asString else null
            if (signature != null) {
                logger.info("Found onboarding signature for eagle camera!")
                AuResult.Success(signature)
            } else {
                logger.error("Get Eagle Setup signature failed")
                AuResult.Failure(Throwable("Get Eagle Setup signature failed"))
            }
        }
    }

    suspend fun getCameraSetupInfo(cameraAp: CameraAP): AuResult<CameraSetupInfo> {
        // Stored before connecting, so later API lookups can retry this AP even if the connection
        // below fails.
        this.cameraAp = cameraAp

        val connectionResult = connectToNetwork(cameraAp)
        if (!connectionResult.isSuccessFul()) {
            logger.error("Error joining camera's AP network")
            return AuResult.Failure(Throwable("Error joining camera AP"))
        }
        logger.info("Successfully joined the camera's AP Network, ${connectionResult.valueOrNull()?.network}")

        // Uses the connection just made and builds a new Retrofit client; each call to
        // getWifiSetupApi builds one.
        val api = getWifiSetupApi().valueOrNull()

        val response = api?.getDeviceInfo()

        // Only an exact 200 is accepted. Any other code, or a missing API, ends setup with a
        // Failure.
        if (api == null || response == null || response.code() != 200) {
            logger.error("Get Setup Version returned non 200 response." + "${response?.code()} - ${response?.errorBody()}")
            return AuResult.Failure(Throwable("Failed to get camera device info from AP"))
        }
        val deviceInfo = response.body()
        // The event carries the whole device info serialized as JSON, plus the serial number,
        // which may be null.
        analytics.trackEvent(OnboardingEvent(OnboardingStage.WifiProvisioning, OnboardingState.Processing, GsonSingleton.get().toJson(deviceInfo), deviceInfo?.serialNumber))

        logger.debug("Camera deviceInfo: {}", deviceInfo)
        // A failed signature lookup does not stop setup; it only leaves signature null.
        val signatureResult = getCameraSignature()

        // The camera is asked for a scan only when it reports wifiScan true. A non-2xx scan
        // response leaves the result null.
        val wifiScanResult = if (deviceInfo?.wifiScan == true) {
            val responseScan = api.getWifiScanResult()
            (if (responseScan.isSuccessful) responseScan.body() else null).also {
                logger.info("camera scan result: {}", it)
            }
        } else {
            null
        }

        // Keeps one entry per SSID, the one with the strongest signal. rssi is text, and
        // unparsable values count as -99. For "Home" entries with "-70" and "-45", the -45 entry
        // is kept. groupBy keeps SSIDs in the order they first appear.
        val ssidMap = wifiScanResult?.result
            ?.groupBy { it.ssid }
            ?.mapNotNull { entry ->
                entry.value.maxByOrNull { it.rssi.toIntOrNull() ?: -99 } // keep the entry with the highest signal strength
            }

        logger.info("filtered ssids: ${ssidMap}")

        return AuResult.Success(
            CameraSetupInfo(
                signature = signatureResult.valueOrNull(),
                deviceInfo = deviceInfo,
                wifiScanResult = wifiScanResult?.copy(result = ssidMap ?: emptyList())
            )
        )
    }

    fun getWifiSetupApi(forceRecreate: Boolean = false): AuResult<WifiSetupApi> {
        // The rejoin result is ignored; the network is checked again below and a Failure is
        // reported if it is still missing.
        if (connectionWrapper?.network == null) {
            cameraAp?.let {
                // Rejoin the camera's AP when there is no active connection
                connectToNetwork(it)
            }
        }
        return (connectionWrapper?.network?.let { createApi(it) }
            ?: AuResult.Failure(Throwable("No network")))
    }

    /**
     * Wait a maximum of 'timeout' for a network connection to be reestablished.
     */
    suspend fun waitForNetworkConnection(timeout: Long) {
        // Waits up to timeout ms for the listener's flow to emit true. A timeout yields null,
        // which leads to the warning.
        if (withTimeoutOrNull(timeout) { networkConnectionListener.isConnected().filter { it }.first() } == true) {
            logger.info("Found a usable network connection")
        } else logger.warn("No usable network connection found after $timeout ms. Setup is likely to fail!")
    }

    /**
     * Sends the credentials of the user's Wi-Fi network to the camera.
     */
    suspend fun provisionWifiNetwork(deviceAPInfo: CameraAP, wifiInfo: WifiNetworkInfo, publicKeyString: String): Boolean {
        // Encryption runs before any network call, so a bad key or oversized payload throws here
        // and nothing is sent.
        val credentialsBody = buildCredentialsBody(wifiInfo, publicKeyString)

        val result = sendPayload(credentialsBody)
        // Disconnects whatever the send result was, so the phone leaves the camera AP before
        // waiting for normal connectivity.
        disconnect()

        // Wait for the network connection to reestablish (aka until the connection listener reports a working connection)
        waitForNetworkConnection(15_000L)
        return result.isSuccessFul()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    suspend fun sendPayload(payload: RequestBody): AuResult<Unit> {
        return getWifiSetupApi().mapSus { success ->
            val response = try {
                // Cancellation is rethrown so that cancelling the coroutine is not turned into an
                // error response.
                ApiResponse.create(success.value.postWifiCredentials(payload))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResponse.create(e, null)
            }

            when (response) {
                is ApiSuccessResponse<*> -> {
                    logger.info("Successfully provisioned Wi-Fi credentials onto device")
                    AuResult.Success(Unit)
                }
                is ApiEmptyResponse<*> -> {
                    logger.warn("Camera sent empty response. $response.message")
                    AuResult.Success(Unit)
                }
                is ApiErrorResponse<*> -> {
                    logger.error("Error sending network info to camera", response.error)
                    if (response.error is SocketException) {
                        // A dropped connection is also counted as success
                        AuResult.Success(Unit)
                    } else AuResult.Failure(response.error)
                }
            }
        }
    }

    /**
     * Asks the camera to start a rescan of the available Wi-Fi networks
     * and disconnects from its AP network when the request succeeds.
     */
    suspend fun triggerCameraRescan(): Boolean {
        // Without an API this returns false and keeps the current connection state.
        val api = getWifiSetupApi().valueOrNull() ?: return false

        val response = api.triggerWifiScan()

        return if (response.isSuccessful) {
            // Disconnects only after a successful trigger; on failure the AP connection stays
            // open.
            disconnect()
            logger.info("camera is rescanning. wait for it to come back in AP mode...")
            true
        } else {
            logger.error("Trigger camera wifi scan error {}, {}", response.code(), response.errorBody())
            false
        }
    }

    companion object {
        /**
         * The logger is named by the class's simple name, not its fully qualified name.
         */
        private val logger = LoggerFactory.getLogger(EagleWifiSetupManager::class.java.simpleName)
    }
}
