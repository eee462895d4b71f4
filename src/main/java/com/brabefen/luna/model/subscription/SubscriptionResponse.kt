/*
 * Models a serializable API reply that carries a nullable list of SubscriptionList entries as its
 * payload, through the shared OperationApiResponse contract.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    override val success: Boolean,
    override val message: String,
    override val errorMessage: String?,
    override val statusCode: Int,
    override val data: List<SubscriptionList>?
) : OperationApiResponse<List<SubscriptionList>>
