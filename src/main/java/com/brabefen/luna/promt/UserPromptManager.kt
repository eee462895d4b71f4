package com.brabefen.luna.promt

import android.app.Activity
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.deviceResourceModel.DistributorModel
import com.brabefen.luna.promt.review.LunaHelper
import com.brabefen.luna.promt.review.LunaHelperDelegate
import com.brabefen.luna.promt.review.ReviewDialogHelper
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decides which prompt the user gets: the app review (the store's in-app flow or the rating
 * dialog, as [LunaHelper]'s rules allow) when a dashboard opens, and the review of the device at
 * its store after a device operation succeeded. The promo of a bridge ("connect") for a lock used
 * over Bluetooth is a sales offer, which this build does not make: no lock is eligible and no promo
 * is shown, so the lock screen keeps its own bridge/Bluetooth toggle and connection help.
 */
@Singleton
class UserPromptManager @Inject constructor(
    private val lunaHelper: LunaHelper,
    private val inAppReview: LunaHelperDelegate,
) {

    fun requestShowInAppReview(activity: Activity) {
        when {
            lunaHelper.shouldShowLunaInAppReviewDialog() -> inAppReview.showLunaInAppReviewDialogRequest(activity)
            lunaHelper.shouldShowLunaReviewDialog() -> lunaHelper.showLunaReviewDialogRequest(activity)
        }
    }

    fun onLockOperationSuccess(activity: Activity?, lock: Lock, distributor: DistributorModel) =
        onDeviceOperationSuccess(activity, AAEDeviceType.LOCK, lock, distributor)

    fun onBridgeOperationSuccess(activity: Activity?, distributor: DistributorModel) =
        onDeviceOperationSuccess(activity, AAEDeviceType.BRIDGE, null, distributor)

    /**
     * The store review of a device is asked once it has worked [DEVICE_REVIEW_OPERATIONS] times,
     * while the user has not declined it and the distributor has a store page.
     */
    private fun onDeviceOperationSuccess(activity: Activity?, type: AAEDeviceType, device: AAEDevice?, distributor: DistributorModel) {
        if (activity == null || activity.isFinishing || distributor.storeURL == null) return
        if (!Prefs.shouldAskForDeviceFeedback(type) || Prefs.getSuccessfulDeviceOperations(type) < DEVICE_REVIEW_OPERATIONS) return
        ReviewDialogHelper.showDeviceReviewDialog(activity, type, device, distributor)
    }

    fun isEligibleForConnect(lock: Lock?): Boolean = false

    /** Whether a connect promo was shown in place of switching a lock without a bridge to the bridge. */
    fun noBridgeConnectPromo(activity: Activity?, lock: Lock?): Boolean = false

    /** Whether a connect promo was shown in place of the connection help when the user is next to the lock. */
    fun notNearLockconnectPromo(activity: Activity?, lock: Lock?): Boolean = false

    private companion object {
        const val DEVICE_REVIEW_OPERATIONS = 10
    }
}
