package com.brabefen.luna.settings.subscriptions.navigation

import kotlinx.serialization.Serializable

// The destinations of the video-lock subscription screens and of the cloud video library.

/** The introduction shown on the first visit to the subscriptions. */
@Serializable
object IntroductionInfo

/** The subscription status of lock [lockId]. */
@Serializable
data class SubscriptionsStatus(val lockId: String)

/** The plans that lock [lockId] may subscribe to. */
@Serializable
data class VsOverviewSubscriptions(val lockId: String)

/** One subscription ([inventoryCode]) of lock [lockId], with its plan [name] when known. */
@Serializable
data class VsSubscriptionDetails(
    val lockId: String,
    val name: String? = null,
    val inventoryCode: String,
)

/**
 * The checkout of plan [subscriptionConfigId]/[productCode] for lock [lockId]. [hasOrder]: an order
 * ([tradeNo], [amount], [amountType], [inventoryCode]) exists already and is loaded; [fromDetail]:
 * a renewal started from a subscription's details.
 */
@Serializable
data class CheckoutPayment(
    val lockId: String,
    val subscriptionConfigId: String,
    val productCode: String,
    val hasOrder: Boolean = false,
    val fromDetail: Boolean = false,
    val amount: Float = 0f,
    val amountType: String? = null,
    val tradeNo: String? = null,
    val inventoryCode: String = "",
)

/** The cancellation of the unpaid order [id]. */
@Serializable
data class CancelPayment(val id: String)

/** The confirmation of plan [planName] bought for lock [lockId] by order [tradeNo]. */
@Serializable
data class ServiceActivated(
    val lockId: String,
    val planName: String,
    val tradeNo: String,
)

@Serializable
object SubscriptionContactUs

/** The cloud videos of house [houseId]. */
@Serializable
data class VideoStreamingCloudVideos(val houseId: String)
