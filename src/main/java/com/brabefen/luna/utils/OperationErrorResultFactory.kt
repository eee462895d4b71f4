package com.brabefen.luna.utils

import com.quabevan.network.ApiResponse

/** Turns a response that isn't a success into a failed [BasicOperationResult]. */
interface OperationErrorResultFactory<T, EC, E : Throwable> {
    operator fun invoke(apiResponse: ApiResponse<*>): BasicOperationResult<T, EC, E>
}
