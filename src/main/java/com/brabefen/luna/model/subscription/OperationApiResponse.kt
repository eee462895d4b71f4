/*
 * Common result shape; as a sealed interface, its implementations must share this module and
 * package.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
sealed interface OperationApiResponse<R> {
    val success: Boolean
    val statusCode: Int
    /**
     * Nullable, so callers must handle a missing payload.
     */
    val data: R?
    val message: String
    val errorMessage: String?
}
