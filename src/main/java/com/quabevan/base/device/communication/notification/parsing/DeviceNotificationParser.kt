/*
 * Turns a BLE notification JSON string into a notification object, picking one of three shared
 * Gson instances by protocol and, for locks, by the secure flag. Each Gson has a protocol-specific
 * deserializer registered for DeviceNotification. A parse failure is logged and replaced with an
 * UnknownNotification. Every returned notification is stamped with its source, raw JSON and
 * receive time.
 */
package com.quabevan.base.device.communication.notification.parsing

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.notification.KeypadBleNotificationDeserializer
import com.quabevan.base.device.communication.notification.LockBleNotificationDeserializer
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.UnknownNotification
import com.quabevan.base.exception.DeviceNotificationException
import com.quabevan.base.gson.createDefaultGsonBuilder
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.google.gson.Gson

/**
 * The defaults come from the companion getters, so every parser built without arguments shares the
 * same lazily built Gson instances; tests or callers can inject their own.
 */
class DeviceNotificationParser(
    private val lockBleNotificationGson: Gson = getLockBleGson(),
    private val lockBleNotificationSecureGson: Gson = getLockBleSecureGson(),
    private val keypadBleNotificationGson: Gson = getKeypadBleGson()
) {

    /**
     * A failed parse never throws: it yields an UnknownNotification, using the exception's command
     * when it is a DeviceNotificationException and null otherwise. If fromJson returns null
     * without throwing, the method returns null.
     */
    fun parseBleNotification(json: String, protocol: CommandProtocol, source: DeviceNotification.Source, isSecure: Boolean): AbstractDeviceNotification? {
        // Taken before parsing, so the timestamp excludes the time spent deserializing.
        val nowMillis = System.currentTimeMillis()
        val result = runCatching {
            val gson = when (protocol) {
                CommandProtocol.BRABEFEN_LOCK -> if (!isSecure) lockBleNotificationGson else lockBleNotificationSecureGson
                CommandProtocol.BRABEFEN_KEYPAD -> keypadBleNotificationGson
            }
            gson.fromJson(json, DeviceNotification::class.java)
        }.onFailure {
            logger.d(it, "Can't parse notification: json=$json, protocol=$protocol, source=$source")
        }
        // The success value wins; the exception is consulted only when there is no success value.
        return (result.getOrNull() ?: result.exceptionOrNull()?.let { exception ->
            UnknownNotification((exception as? DeviceNotificationException)?.command)
        })?.let {
            // This check runs outside runCatching, so a result that is not an
            // AbstractDeviceNotification, including the fallback, escapes to the caller instead of
            // being logged.
            if (it !is AbstractDeviceNotification) {
                throw RuntimeException("Notification ${it.javaClass} doesn't inherit AbstractNotification")
            }
            it
        }?.also { notification ->
            notification.source = source
            notification.sourceJson = json
            notification.notificationTimestamp = nowMillis
        }
    }

    companion object {
        private val logger: Logger = BrabeFenLogging.getLogger("DeviceNotificationParser")

        /**
         * The JvmName is needed because the generated getter getLockBleGson would clash on the JVM
         * with the public function of the same name.
         */
        @get:JvmName("lockBleGsonValue") private val lockBleGson by lazy {createLockBleGson()}
        @get:JvmName("lockBleSecureGsonValue") private val lockBleSecureGson by lazy { createLockBleSecureGson() }
        @get:JvmName("keypadBleGsonValue") private val keypadBleGson by lazy { createKeypadBleGson() }

        fun getLockBleGson() = lockBleGson
        fun getLockBleSecureGson() = lockBleSecureGson
        fun getKeypadBleGson() = keypadBleGson

        /**
         * The plain and secure lock builders differ only in the isSecure flag passed to the
         * deserializer.
         */
        private fun createLockBleGson() = createDefaultGsonBuilder()
            .registerTypeAdapter(
                DeviceNotification::class.java,
                LockBleNotificationDeserializer(isSecure = false)
            )
            .create()

        private fun createLockBleSecureGson() = createDefaultGsonBuilder()
            .registerTypeAdapter(
                DeviceNotification::class.java,
                LockBleNotificationDeserializer(isSecure = true)
            )
            .create()

        private fun createKeypadBleGson() = createDefaultGsonBuilder()
            .registerTypeAdapter(
                DeviceNotification::class.java,
                KeypadBleNotificationDeserializer()
            )
            .create()
    }
}
