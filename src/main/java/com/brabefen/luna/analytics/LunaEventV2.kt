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
class LunaEventV2(
    val eventName: String,
) {
    /**
     * Values set through the put methods keep their type (Int, Long, Boolean, Double or String).
     * Entries from initialProperties are stored as given, with keys unchanged.
     */
    val attributes = mutableMapOf<String, Any?>()

    init {
        putCustomAttribute("Android_SDK", Build.VERSION.SDK_INT)
        // A null from these Java fields is stored as an empty string.
        putCustomAttribute("Device", Build.MODEL ?: "")
        putCustomAttribute("Manufacturer", Build.MANUFACTURER ?: "")
        putCustomAttribute("App_Version", "2025.3.0")
        putCustomAttribute("Platform", "android")
    }

    constructor(eventName: String, initialProperties: Map<String, Any?>? = null) : this(eventName) {
        initialProperties?.let {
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
        // Unlike LunaEvent, values are passed with their types, through logEventForAny.
        FireAnalytics.logEventForAny(eventName, attributes)
    }

    /**
     * Numbers and booleans are stored unconverted; only the key has its spaces replaced by _.
     */
    fun putCustomAttribute(key: String, value: Int): LunaEventV2 {
        attributes[key.replace(" ", "_")] = value
        return this
    }

    /**
     * Puts a Boolean Attribute into this Event.
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: Boolean): LunaEventV2 {
        attributes[key.replace(" ", "_")] = value
        return this
    }

    fun putCustomAttribute(key: String, value: Long): LunaEventV2 {
        attributes[key.replace(" ", "_")] = value
        return this
    }

    fun putCustomAttribute(key: String, value: Double): LunaEventV2 {
        attributes[key.replace(" ", "_")] = value
        return this
    }

    /**
     * Puts an Attribute into this Event after String Truncation. Please avoid truncation altogether as it makes
     * debugging the analytics hard. See [kotlin.text.dropLast]
     *
     * @param key attribute key
     * @param value: attribute value
     */
    fun putCustomAttribute(key: String, value: String): LunaEventV2 {
        var finalValue = value
        // This is the same 100-character cut as in LunaEvent: the full value is logged and the
        // first 100 characters are kept.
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
     * Puts Attributes into this Event. Numbers and booleans are kept, other values are stored as strings.
     *
     * @param keyVals attribute keys and values
     */
    fun putCustomAttributes(keyVals: Map<String, Any?>?): LunaEventV2 {
        keyVals?.forEach {
            // Only these four types keep their type. Float, Short and others become strings, null
            // becomes "null", and strings added here are not cut to 100 characters.
            when(val value = it.value) {
                is Int,
                is Long,
                is Boolean,
                is Double -> {
                    attributes[it.key.replace(" ", "_")] = value
                }
                else -> {
                    attributes[it.key.replace(" ", "_")] = it.value.toString()
                }
            }
        }
        return this
    }

    /**
     * Puts a method into this Event. Example would be add/invite
     *
     * @param value Method attribute
     */
    fun putMethod(value: String): LunaEventV2 {
        putCustomAttribute("method", value)
        return this
    }

    /**
     * Puts success into this Event.
     */
    fun putSuccess(success: Boolean): LunaEventV2 {
        putCustomAttribute("success", success)
        return this
    }

    override fun toString(): String {
        return "LunaEventV2{" +
            "mEventName='" + eventName + '\''.toString() +
            ", mMap=" + JSONObject.wrap(attributes) +
            '}'.toString()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(LunaEventV2::class.java)

        fun log(eventName: String, block: ((LunaEventV2) -> Unit)?= null) {
            // The block runs before logThis, so attributes it sets are sent.
            LunaEventV2(eventName).also {
                block?.invoke(it)
            }.logThis()
        }
    }
}
