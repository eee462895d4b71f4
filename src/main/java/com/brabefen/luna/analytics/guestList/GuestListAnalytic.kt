/*
 * Sends guest-list analytics events and attaches the shared flow id attribute to an attribute
 * provider.
 */
package com.brabefen.luna.analytics.guestList

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.CustomAttributeProvider
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.constants.Prefs

object GuestListAnalytic {
    @JvmStatic
    fun log(event: Event) {
        // Wraps the event in a new LunaEventV3 and logs it at once; this object keeps no state
        // between calls.
        LunaEventV3(event).logThis()
    }

    @JvmStatic
    fun setCommonAttr(attributeProvider: CustomAttributeProvider): CustomAttributeProvider {
        // Reads Prefs.flowIdLockEventTracking on every call and stores its string form under
        // FLOW_ID, so the provider gets the value current at that moment. The same provider is
        // returned so calls can be chained.
        attributeProvider.putCustomAttribute(EventTrackingCustomizeAttributeKey.FLOW_ID to Prefs.flowIdLockEventTracking.toString())
        return attributeProvider
    }
}
