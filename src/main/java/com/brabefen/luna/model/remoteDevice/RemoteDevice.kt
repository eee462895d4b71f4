/*
 * Holds a remote device as a kotlinx serialization type and converts it to and from JSON text,
 * using the shared network Json settings both ways.
 */
package com.brabefen.luna.model.remoteDevice

import com.brabefen.luna.utils.ktserialization.JsonUtil
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory

/**
 * When the JSON has no type or currentStatus key, these properties take UNKNOWN.
 */
@Serializable
data class RemoteDevice(
    val id: String?,
    val type: RemoteDeviceType = RemoteDeviceType.UNKNOWN,
    val serialNumber: String?,
    val currentStatus: RemoteDeviceStatus = RemoteDeviceStatus.UNKNOWN,
    val wifiInfo: WifiInfo?,
) {

    fun toJsonString(): String {
        return JsonUtil.networkJson.encodeToString(serializer(), this)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RemoteDevice::class.simpleName)

        @JvmStatic
        fun fromJson(json: String?): RemoteDevice? {
            if (json == null) {
                return null
            }
            // Malformed JSON is logged and gives null, so a null result can mean either a null
            // input or a parse failure.
            return runCatching {
                JsonUtil.networkJson.decodeFromString(
                    serializer(),
                    json
                )
            }
                .onFailure { LOG.error("Failed to parse RemoteDevice", it) }
                .getOrNull()
        }
    }
}
