package com.brabefen.luna.analytics

import android.os.Build
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.utils.BrabeFenUtils
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * A logger used to leave breadcrumbs for debugging purposes.
 * There is a [logThis] function that logs it to analytics.
 */
class LunaEvent(
        val eventName: String,
) {
    val attributes = mutableMapOf<String, String>()

    init {
        putCustomAttribute("Android_SDK", Build.VERSION.SDK_INT)
        putCustomAttribute("Device", Build.MODEL)
        putCustomAttribute("Manufacturer", Build.MANUFACTURER)
        putCustomAttribute("App_Version", "2025.3.0")
    }

    /**
     * A one-argument call resolves to the primary constructor, because Kotlin prefers the overload
     * that uses no default values.
     */
    constructor(eventName: String, initialProperties: Map<String, String>? = null) : this(eventName) {
        initialProperties?.let {
            // Initial properties skip truncation and the space replacement in keys. Since the init
            // block has already run, they overwrite default attributes with the same key.
            attributes.putAll(it)
        }
    }

    /**
     * Logs this event to analytics.
     */
    fun logThis() {
        if (Prefs.getRemoteLogStaging()) {
            // TODO add logging to splunk
        }
        FireAnalytics.logEvent(eventName, attributes)
    }

    /**
     * Puts an Attribute into this Event after String Truncation. Please avoid truncation altogether as it makes
     * debugging the analytics hard. See [kotlin.text.dropLast]
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: Int): LunaEvent {
        return putCustomAttribute(key, value.toString())
    }

    fun attribute(key: String, value: Any?): LunaEvent {
        // A null value is stored as the string "null".
        return putCustomAttribute(key, value.toString())
    }

    fun attributes(keyVals: Map<String, Any?>) {
        keyVals.forEach {
            putCustomAttribute(it.key, it.value.toString())
        }
    }

    /**
     * Puts an Attribute into this Event after String Truncation. Please avoid truncation altogether as it makes
     * debugging the analytics hard. See [kotlin.text.dropLast]
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: Boolean): LunaEvent {
        return putCustomAttribute(key, value.toString())
    }

    /**
     * Puts an Attribute into this Event after String Truncation. Please avoid truncation altogether as it makes
     * debugging the analytics hard. See [kotlin.text.dropLast]
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: Long): LunaEvent {
        return putCustomAttribute(key, value.toString())
    }

    /**
     * Puts an Attribute into this Event after String Truncation. Please avoid truncation altogether as it makes
     * debugging the analytics hard. See [kotlin.text.dropLast]
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: String): LunaEvent {
        var finalValue = value
        // Values longer than 100 characters are logged in full, then cut to their first 100
        // characters. A 150-character value keeps 100. Keys have no length limit.
        if (value.length > 100) {
            logger.error("Error - string is too long, will truncate to 100 chars. Logging full here:")
            BrabeFenUtils.logLargeString(logger, value)
            finalValue = value.substring(0, 100)
        }
        // Remove all spaces between words, replaced by _
        // (ex. hello world -> hello_world.)
        attributes[key.replace(" ", "_")] = finalValue

        return this
    }

    /**
     * Puts a method into this Event. Example would be add/invite
     *
     * @param value Method attribute
     */
    fun putMethod(value: String): LunaEvent {
        putCustomAttribute("method", value)
        return this
    }

    /**
     * Puts success into this Event.
     */
    fun putSuccess(success: Boolean): LunaEvent {
        putCustomAttribute("success", success)
        return this
    }

    override fun toString(): String {
        return "LunaEvent{" +
                "mEventName='" + eventName + '\''.toString() +
                ", mMap=" + JSONObject.wrap(attributes) +
                '}'.toString()
    }

    companion object {
        @JvmField
        val INVITE = "invite"
        const val SIGN_UP = "signUp"

        const val LOGIN = "login"
        private val logger = LoggerFactory.getLogger(LunaEvent::class.java)

        const val BRIDGE_SSID_TOKENIZATION_FAILED = "ssid-tokenization-failed"

        @JvmStatic
        fun log(eventName: String) {
            // This gives Java callers a one-argument form, since the default for block is not
            // visible from Java.
            log(eventName, null)
        }

        fun log(eventName: String, block: (LunaEvent.() -> Unit)? = null) {
            val event = LunaEvent(eventName)

            // The block runs before logThis, so attributes set in it are sent.
            block?.invoke(event)

            event.logThis()
        }
    }
}
