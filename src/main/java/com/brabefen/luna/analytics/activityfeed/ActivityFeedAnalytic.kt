/*
 * Builds and sends one analytics event for the activity feed. It looks up the event name that a
 * page model maps to the given id, wraps that name in a LunaEventV2, fills it with page, user,
 * device and session attributes, and logs it. logEventButtonClicked is the entry point for the
 * activity log page and passes that page's model from ActivityFeedPageTracking to logEvent.
 * Nothing is logged when the id is not in the page's map or when its name has no value. A missing
 * user id, install id or region is sent as an empty string, while a blank page id or page name is
 * left out.
 */
package com.brabefen.luna.analytics.activityfeed

import android.telephony.TelephonyManager
import com.brabefen.luna.Luna
import com.brabefen.luna.analytics.LunaEventV2
import com.brabefen.luna.analytics.activityfeed.model.ActivityFeedEventModel
import com.brabefen.luna.analytics.activityfeed.model.ActivityFeedPageTracking
import com.brabefen.luna.analytics.activityfeed.model.EventId
import com.brabefen.luna.analytics.activityfeed.model.EventName
import com.brabefen.luna.analytics.activityfeed.model.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingAttributeKey
import com.brabefen.luna.analytics.constants.EventTrackingDefaultAttributeKey
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.User
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.LocaleUtils
import java.time.Instant

object ActivityFeedAnalytic {

    /**
     * @param pageEvent is a Event Model which holds pageName, pageId, And map of events.
     * @param eventId is unique string which identify the event ID. It can be null.
     */
    fun logEvent(
        pageEvent: ActivityFeedEventModel,
        eventId: EventId?
    ) {
        // A null or unmapped id finds no entry, so the method returns without logging.
        val eventName = pageEvent.events[eventId] ?: return

        // An EventName whose value is null also logs nothing; otherwise the value becomes the
        // event's name and the EVENT_NAME_KEY attribute.
        eventName.value?.let {
            val eventModel = LunaEventV2(it)
            val user = User.currentUser()
            // Prefers the signed-in user's locale and falls back to the device's current locale.
            val language = user?.augLocale?.language ?: LocaleUtils.AugLocale(LocaleUtils.currentLocale()).language

            // Empty when no TelephonyManager is available or it reports no operator name.
            val carrier: String =
                Luna.app
                    .getSystemService(TelephonyManager::class.java)
                    ?.networkOperatorName ?: ""

            eventModel.putCustomAttribute(EventTrackingAttributeKey.EVENT_ID_KEY.value, eventId?.value ?: "")
            // Do not send page_id or page_name if 'blank'
            pageEvent.pageId.value?.let { pageId ->
                if (pageId.isNotBlank()) {
                    eventModel.putCustomAttribute(EventTrackingAttributeKey.PAGE_ID_KEY.value, pageId)
                }
            }
            // Do not send page_id or page_name if 'blank'
            pageEvent.pageName.value?.let { pageName ->
                if (pageName.isNotBlank()) {
                    eventModel.putCustomAttribute(EventTrackingAttributeKey.PAGE_NAME_KEY.value, pageName)
                }
            }
            eventModel.putCustomAttribute(
                EventTrackingDefaultAttributeKey.DEFAULT_KEY_USER_ID.value,
                LunaConfig.config.currentUserID ?: ""
            )
            eventModel.putCustomAttribute(EventTrackingAttributeKey.SCENARIO_KEY.value, Scenario.ACTIVITY_LOG_PAGE.value)
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_INSTALL_ID.value, Prefs.getInstallID() ?: "")
            // ISO-8601 UTC text of the moment the event is built, not of when the page opened.
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_START_TIME.value, Instant.now().toString())
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_SYSTEM_LANGUAGE.value, language)
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_SESSION_ID.value, Prefs.getAppSessionId())
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_APP_BRAND.value, "acmelock")
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_REGION.value, User.currentUser()?.region ?: "")
            eventModel.putCustomAttribute(EventTrackingAttributeKey.EVENT_NAME_KEY.value, it)
            eventModel.putCustomAttribute(EventTrackingDefaultAttributeKey.DEFAULT_KEY_CARRIER.value, carrier)

            // Logged once all of the attributes above are attached.
            eventModel.logThis()
        }
    }

    fun logEventButtonClicked(eventId: EventId) {
        // Uses the activity log page model, so only ids in its events map are logged.
        logEvent(ActivityFeedPageTracking.ACTIVITY_LOG_PAGE.value, eventId)
    }
}
