package com.brabefen.luna.ui.videostreaming

/**
 * What the video lock's MQTT link reports: connection states, the device's wake-up answers and the
 * answers to commands sent to it.
 */
sealed class XmMqttEvent {

    object ConnectedMQTT : XmMqttEvent()
    object DisconnectMQTT : XmMqttEvent()
    object StopMQTT : XmMqttEvent()
    object ConfigError : XmMqttEvent()
    object KeySecretError : XmMqttEvent()

    data class WakeUpDeviceFailed(val xmSerialNumber: String) : XmMqttEvent()

    data class DeviceOffline(val xmSerialNumber: String) : XmMqttEvent()

    /** The device woke up and gave its P2P connection details. */
    data class WakeUpDeviceSuccess(
        val xmSerialNumber: String,
        val xp2pInfo: String,
        val p2pName: String,
        val p2pProduct: String,
    ) : XmMqttEvent()

    /** The answer of device [serialNumber] to a command; [result] is null when there was none. */
    sealed class CommandResponse : XmMqttEvent() {
        abstract val serialNumber: String
        abstract val result: Boolean?

        fun isSuccess(): Boolean? = result

        data class QuickReply(override val serialNumber: String, override val result: Boolean?) : CommandResponse()

        sealed class AppControl : CommandResponse() {
            data class Linger(override val serialNumber: String, override val result: Boolean?) : AppControl()
        }
    }
}
