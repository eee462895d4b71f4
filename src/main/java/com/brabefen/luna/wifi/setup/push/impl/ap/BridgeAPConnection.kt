/*
 * Sets a bridge up over the bridge's own Wi-Fi access point. BridgeAPConnectionDelegate.connect
 * joins the phone to the access point named in a BridgeAPDiscoveryInfo. It then wraps that
 * network, and the API the factory builds on it, in a BridgeAPConnectionInterface. pushCredentials
 * on that interface sends the home network's credentials as JSON and maps the bridge's error
 * replies to PushCredentialErrorCode values. The calls go in the order connect, pushCredentials,
 * disconnect, and disconnect closes the network held since connect.
 */
package com.brabefen.luna.wifi.setup.push.impl.ap

import android.content.Context
import android.util.Base64
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.encrypt.EncryptionAlgorithm
import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper
import com.brabefen.luna.utils.wifi.WifiManagerCompat
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceConnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceDisconnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.PushCredentialErrorCode
import com.brabefen.luna.wifi.setup.push.intf.CommunicationsAPI
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionDelegate
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionInterface
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import com.brabefen.luna.wifi.setup.push.intf.WifiDeviceConnectionInterfaceFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

/** Joins the phone to a bridge's access point and opens the bridge's API over that network. */
class BridgeAPConnectionDelegate(
    private val context: Context,
    private val interfaceFactory: WifiDeviceConnectionInterfaceFactory,
) : DeviceConnectionDelegate {

    override fun connect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        timeoutMs: Int
    ): BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable> {
        // Only the access-point discovery info carries an ssid and bssid. Any other kind fails
        // with ILLEGAL_ARGUMENT before the phone's network is touched.
        val ap = discoveryInfo as? BridgeAPDiscoveryInfo
            ?: return BasicOperationResult(DeviceConnectionErrorCode.ILLEGAL_ARGUMENT, IllegalArgumentException("Not an access point: $discoveryInfo"))
        // Waits up to timeoutMs for the phone to join the bridge's network. A non-null errorCode
        // marks failure, so requireSuccess below runs only after that check.
        val result = WifiManagerCompat.create(context).connectToDeviceNetwork(ap.ssid, ap.bssid, false, timeoutMs)
        val errorCode = result.errorCode
        if (errorCode != null) {
            logger.error("Could not join ${ap.ssid}: $errorCode", result.error)
            return BasicOperationResult(DeviceConnectionErrorCode.CONNECTION_FAILED, result.error)
        }
        val network = result.requireSuccess()
        // The interface keeps the network wrapper so that its disconnect closes this same network.
        return BasicOperationResult(BridgeAPConnectionInterface(network, interfaceFactory.buildConnectionInterface(network)))
    }

    override fun disconnect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        connectionInterface: DeviceConnectionInterface
    ): BasicOperationResult<Unit, DeviceDisconnectionErrorCode, Throwable> {
        // The Boolean from the interface's disconnect is not checked, so this always answers
        // success.
        connectionInterface.disconnect()
        return BasicOperationResult(Unit)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeAPConnectionDelegate::class.java.simpleName)
    }
}

/**
 * The bridge's API over its access point. The credentials go as JSON (ssid, key = password, and the
 * device's token when one is given), encrypted with the bridge's public key when it has an RSA one.
 */
class BridgeAPConnectionInterface(
    private val network: NetworkConnectionWrapper,
    private val api: CommunicationsAPI,
) : DeviceConnectionInterface {

    override fun pushCredentials(
        deviceInfo: DeviceInfo,
        deviceDiscoveryInfo: DiscoveryInfo,
        connectionCredentials: ConnectionCredentials
    ): BasicOperationResult<Unit, PushCredentialErrorCode, Throwable> {
        val credentials = connectionCredentials as ConnectionCredentials.WifiCredentials
        // Example payload: {"ssid":"Home","key":"pass1234","token":"abc"}. The token is left out
        // when the device info has no authToken.
        val payload = JsonObject().apply {
            addProperty("ssid", credentials.ssid)
            addProperty("key", credentials.password)
            deviceInfo.authToken?.let { addProperty("token", it) }
        }
        // A null key, or discovery info of another kind, sends the credentials unencrypted.
        val publicKey = (deviceDiscoveryInfo as? BridgeAPDiscoveryInfo)?.publicKey
        return try {
            val response = runBlocking {
                // Any non-null key whose algorithm is not EC takes the encrypted endpoint. An EC
                // key, or no key, goes as plain JSON to the network endpoint. runBlocking holds
                // the calling thread until the call returns.
                if (publicKey?.key != null && publicKey.algorithm != EncryptionAlgorithm.EC) {
                    api.postPublicKeyEncryptedWifiCredentials(
                        encrypt(publicKey.key, payload).toRequestBody("application/octet-stream".toMediaTypeOrNull())
                    )
                } else {
                    api.postWifiCredentials(payload.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                }
            }
            if (response.isSuccessful) {
                BasicOperationResult(Unit)
            } else {
                val text = response.errorBody()?.string().orEmpty()
                // If the body is a JSON object with an error field, that field is the message;
                // otherwise the raw text is. Example: {"error":"WRONG_KEY"} gives WRONG_KEY, which
                // maps to INCORRECT_CREDENTIALS. A bare NOT_FOUND body yields no object, so
                // NOT_FOUND itself is matched and maps to SSID_NOT_FOUND.
                val message = runCatching { JsonParser.parseString(text).asJsonObject["error"]?.asString }.getOrNull() ?: text
                logger.error("Bridge refused the credentials: $message")
                BasicOperationResult(
                    when (message) {
                        "WRONG_KEY" -> PushCredentialErrorCode.INCORRECT_CREDENTIALS
                        "NOT_FOUND" -> PushCredentialErrorCode.SSID_NOT_FOUND
                        else -> PushCredentialErrorCode.UNKNOWN
                    },
                    IllegalStateException(message)
                )
            }
        } catch (e: Exception) {
            // Network errors and key or encryption failures all end here as UNKNOWN, with the
            // cause attached.
            logger.error("Could not push the credentials", e)
            BasicOperationResult(PushCredentialErrorCode.UNKNOWN, e)
        }
    }

    override fun disconnect(): Boolean {
        network.close()
        return true
    }

    /** RSA (PKCS#1 padding) with the bridge's public key, given as PEM or as bare Base-64 of its X.509 form. */
    private fun encrypt(key: String, payload: JsonObject): ByteArray {
        // Drops the PEM armour lines (those starting with -----) and joins the rest before
        // decoding. A multi-line PEM and a single bare Base-64 line therefore give the same DER
        // bytes.
        val der = Base64.decode(key.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        // PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11, for example
        // 245 bytes for a 2048-bit key. A longer payload makes doFinal throw, which
        // pushCredentials reports as UNKNOWN.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
            .doFinal(payload.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeAPConnectionInterface::class.java.simpleName)
    }
}
