package com.brabefen.luna.cameras.analytics

/** An event of the camera flows: its name and the properties sent with it. */
interface AnalyticsEvent {
    val name: String
    val properties: Map<String, Any>
}
