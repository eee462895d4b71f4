package com.brabefen.luna.orchestra.v1.request

/**
 * Waits until the ViewModel has finished initialising, then asks it to refresh the bridge info.
 */
suspend fun refreshBridgeInfoAfterInit(activity: AccessRequestDetailActivity) =
    activity.getViewModel().run {
        // Suspends until `inited` completes, so the refresh always runs after initialisation.
        inited.await()
        refreshBridgeInfo()
    }
