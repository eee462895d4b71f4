/*
 * Singleton back-button value for ButtonClick triggers; data object gives readable toString and
 * equality.
 */
package com.brabefen.luna.analytics.setupDevicesEvent

data object TrackingEventButtonBack : TrackingEventButton()
