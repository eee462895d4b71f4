package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** The subscription service's answer around its [data]. */
@Serializable
data class OperationResponse<R>(
    override val success: Boolean,
    override val statusCode: Int,
    override val data: R? = null,
    override val message: String = "",
    override val errorMessage: String? = null,
) : OperationApiResponse<R>
