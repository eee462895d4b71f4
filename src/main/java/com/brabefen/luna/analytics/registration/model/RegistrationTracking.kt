package com.brabefen.luna.analytics.registration.model

import com.brabefen.luna.analytics.LunaEventV2

private const val PAGE_NAME = "page_name"
private const val SCENARIO_NAME = "scenario"
private const val BUTTON_NAME = "button_name"

/** Logs the exposure of this sign-up page under [eventId], with the flow ([scenario], left out when null). */
fun RegistrationPageTracking.logRegistrationPageStart(eventId: RegistrationEventId, scenario: String? = null) {
    LunaEventV2(eventId.value, attributes(this, scenario)).logThis()
}

/** Logs a click of the button [categoryValue] on this sign-up page under [eventId]. */
fun RegistrationPageTracking.logEventButtonClicked(
    eventId: RegistrationEventId,
    categoryValue: String,
    scenario: String? = null,
) {
    LunaEventV2(eventId.value, attributes(this, scenario) + (BUTTON_NAME to categoryValue)).logThis()
}

/** The same click log, with the page given first (the form the sign-in screens' click handlers call). */
@JvmName("logEventButtonClickedOn")
fun logEventButtonClicked(page: RegistrationPageTracking, eventId: RegistrationEventId, categoryValue: String, scenario: String? = null) =
    page.logEventButtonClicked(eventId, categoryValue, scenario)

private fun attributes(page: RegistrationPageTracking, scenario: String?): Map<String, Any?> =
    mapOf(PAGE_NAME to page.pageName) + (scenario?.let { mapOf(SCENARIO_NAME to it) } ?: emptyMap())
