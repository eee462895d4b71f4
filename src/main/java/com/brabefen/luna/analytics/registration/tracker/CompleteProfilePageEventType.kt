/*
 * Closed set of button-click kinds that a complete-profile page tracker knows how to log.
 */
package com.brabefen.luna.analytics.registration.tracker

sealed class CompleteProfilePageEventType {
    data object CompleteProfileClickSubmit: CompleteProfilePageEventType()
    data object CompleteProfileClickSkip: CompleteProfilePageEventType()
}
