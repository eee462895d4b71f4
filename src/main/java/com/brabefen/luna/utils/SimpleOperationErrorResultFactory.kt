/*
 * Supplies the base factory's error results, with SimpleErrorResponseCode codes and a Throwable
 * cause.
 */
package com.brabefen.luna.utils

import com.quabevan.network.ApiErrorResponse
import com.quabevan.util.orDefault

class SimpleOperationErrorResultFactory<T> : CustomOperationErrorResultFactory<T, SimpleErrorResponseCode, Throwable>(
    { SimpleErrorResponseCode.EMPTY to NullPointerException("Received an empty response") },
    { response: ApiErrorResponse<*> ->
        SimpleErrorResponseCode.ERROR to response.error.orDefault(response.errorBody?.string() ?: "{}")
    }
)
