/*
 * Each call logs one named event through logAnalytic with a small property map. The Play Store
 * calls carry only the choice. The Amazon calls carry the device's id and serial, plus the choice
 * when one is given. The promo call carries the promo's key. @JvmStatic lets Java call these as
 * static methods. @JvmOverloads lets Java leave out the choice.
 */
package com.brabefen.luna.analytics

import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.promt.promo.Promo

/**
 * The app-review prompts: which store's flow the user reached and what they chose. Amazon-device
 * events carry the device they were shown for.
 */
object ReviewAnalytics : BaseAnalytic() {

    private const val PROP_CHOICE = "choice"
    private const val PROP_DEVICE_ID = "deviceId"
    private const val PROP_DEVICE_SERIAL = "deviceSerial"
    private const val PROP_PROMO = "promo"

    @JvmStatic
    fun attemptShowRatingPopup() = logAnalytic("attemptShowRatingPopup", mapOf())

    @JvmStatic
    fun onPromoPressed(promo: Promo) = logAnalytic("reviewPromoPressed", mapOf(PROP_PROMO to promo.getPromoKey().key))

    @JvmStatic
    fun reviewStartedPlayStore(choice: String) = logAnalytic("reviewStartedPlayStore", mapOf(PROP_CHOICE to choice))

    @JvmStatic
    fun feedbackEmailStartedPlayStore(choice: String) =
        logAnalytic("feedbackEmailStartedPlayStore", mapOf(PROP_CHOICE to choice))

    @JvmStatic
    fun feedbackRequestedPlayStore(choice: String) =
        logAnalytic("feedbackRequestedPlayStore", mapOf(PROP_CHOICE to choice))

    @JvmStatic
    @JvmOverloads
    fun reviewStartedAmazon(device: AAEDevice, choice: String? = null) =
        logAnalytic("reviewStartedAmazon", deviceProperties(device, choice))

    @JvmStatic
    @JvmOverloads
    fun feedbackEmailStartedAmazon(device: AAEDevice, choice: String? = null) =
        logAnalytic("feedbackEmailStartedAmazon", deviceProperties(device, choice))

    @JvmStatic
    fun feedbackRequestedAmazon(device: AAEDevice, choice: String) =
        logAnalytic("feedbackRequestedAmazon", deviceProperties(device, choice))

    /**
     * Only non-null values go into the map. A device with an id but no serial, and no choice,
     * yields just deviceId; all three null yields an empty map.
     */
    private fun deviceProperties(device: AAEDevice, choice: String?): Map<String, String> = buildMap {
        device.id?.let { put(PROP_DEVICE_ID, it) }
        device.serial?.let { put(PROP_DEVICE_SERIAL, it) }
        choice?.let { put(PROP_CHOICE, it) }
    }
}
