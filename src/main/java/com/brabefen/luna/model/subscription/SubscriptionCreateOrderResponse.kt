/*
 * Serializable response carrying the created SubscriptionCreateOrder, with success flag, message,
 * nullable error message and status code, all overriding OperationApiResponse members.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionCreateOrderResponse(
    override val data: SubscriptionCreateOrder,
    override val success: Boolean,
    override val message: String,
    override val errorMessage: String?,
    override val statusCode: Int
): OperationApiResponse<SubscriptionCreateOrder>
