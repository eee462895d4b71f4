/*
 * Wraps an Event and turns it into analytics attributes that are sent through FireAnalytics.
 * Attributes come from three sources: event, page and scenario identifiers fixed at construction;
 * user and device defaults computed once, when first read; and custom attributes gathered from the
 * event, its page and its scenario during logThis. logThis must gather the custom attributes
 * before building the flat and nested maps, so that both maps hold the same values. The flat map
 * merges every source under string keys, while the nested map keeps the defaults and the custom
 * attributes in separate sub-objects.
 */
package com.brabefen.luna.analytics

import android.os.Build
import android.telephony.TelephonyManager

import com.brabefen.luna.Luna
import com.brabefen.luna.analytics.common.CustomAttributeProvider
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.EventLogger
import com.brabefen.luna.analytics.constants.EventTrackingAttributeKey
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.constants.EventTrackingDefaultAttributeKey
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.User
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.LocaleUtils
import com.quabevan.util.gson.GsonSingleton

import java.time.Instant

import org.slf4j.LoggerFactory

internal class LunaEventV3(override val event: Event,
                           private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()): CustomAttributeProvider, EventLogger {
    companion object {
        private val logger = LoggerFactory.getLogger(LunaEventV3::class.simpleName)

        /**
         * Added as a top-level entry of the nested map only; the flat map never carries it.
         */
        val logVersion: Pair<String, Int> = "logVersion" to 3

        /**
         * Missing user ID, install ID and region become empty strings, so every value is non-null.
         * The language comes from the current user's locale, or from the device locale when there
         * is no user. The start time and the timestamp are both captured when the map is built,
         * not when the event occurs.
         */
        private fun buildDefaultAttributes(): Map<String, Any> {
            return mapOf(
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_USER_ID.value  to (LunaConfig.getConfig().currentUserID ?: ""),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_INSTALL_ID.value  to (Prefs.getInstallID() ?: ""),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_START_TIME.value  to Instant.now().toString(),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_SYSTEM_LANGUAGE.value  to (User.currentUser()?.augLocale?.language ?: LocaleUtils.AugLocale(LocaleUtils.currentLocale()).language),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_SESSION_ID.value  to Prefs.getAppSessionId(),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_APP_BRAND.value  to "gateman",
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_REGION.value  to (User.currentUser()?.region ?: ""),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_PLATFORM.value  to "Android",
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_MANUFACTURER.value  to Build.MANUFACTURER,
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_PHONE_MODEL.value  to  Build.MODEL,
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_APP_VERSION.value  to "2025.3.0",
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_OS_VERSION.value  to Build.VERSION.RELEASE,
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_CARRIER.value  to Luna.getApp().getSystemService(TelephonyManager::class.java)?.networkOperatorName.orEmpty(),
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_TIMESTAMP.value  to System.currentTimeMillis()
                )

        }

    }

    /**
     * Computed at most once per instance, so the flat and nested maps share identical timestamps
     * and session values.
     */
    private  val defaultAttributesLazy = lazy {
        buildDefaultAttributes()
    }

    /**
     * Page and scenario keys are only present when the event has them; a null page adds neither
     * the page ID nor the page name.
     */
    private val baseAttributes =
        buildMap {
            this[EventTrackingAttributeKey.EVENT_ID_KEY.value] = event.id
            this[EventTrackingAttributeKey.EVENT_NAME_KEY.value] = event.name
            event.page?.let { page ->
                this[EventTrackingAttributeKey.PAGE_ID_KEY.value] = page.id
                this[EventTrackingAttributeKey.PAGE_NAME_KEY.value] = page.name
            }
            event.scenario?.let { scenario ->
                this[EventTrackingAttributeKey.SCENARIO_KEY.value] = scenario.name
            }
        }

    /**
     * Map "+" lets later maps win, so a custom attribute overrides a default, and a default
     * overrides a base entry whose key string is the same.
     */
    fun flatAttributes(): Map<String, Any?> =
        baseAttributes + defaultAttributes() + customAttr.mapKeys { it.key.value }

    fun nestedAttributes(): Map<String, Any?> =
        baseAttributes+ logVersion + ("default_attribute" to defaultAttributes()) +
                ("customize_attribute" to customAttr.mapKeys { it.key.value })

    fun defaultAttributes(): Map<String, Any> =
        defaultAttributesLazy.value


    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    /**
     * Custom attributes from the event, then its page, then its scenario are passed to
     * putCustomAttributes before any map is built.
     */
    override fun logThis() {
        event.buildAttribute()
        //put attributes of all custom objects to event attributes
        putCustomAttributes(event.customAttr)
        event.page?.let { putCustomAttributes(it.customAttr) }
        event.scenario?.let { putCustomAttributes(it.customAttr) }

        val mAttr = flatAttributes()


        // Gson serializes a map as a JSON object, which is why asJsonObject can be applied to the
        // result.
        val nestedAttr = GsonSingleton.gson.toJsonTree(nestedAttributes()).asJsonObject

        Prefs.getRemoteLogStaging()
        FireAnalytics.logEvent(event.name, mAttr,nestedAttr)
    }

    override fun toString(): String {
        return "LunaEventV3{" +
                "mEventName='" + event.name + '\'' +
                ", mCustomAttr=" + customAttr +
                '}'
    }


}
