package com.quabevan.network

import retrofit2.Response

/**
 * An ApiResponse which is a success operation and contains the valid body for the matching operation.
 */
class ApiSuccessResponse<T>(
    val body: T,
    originalResponse: Response<T>
) : ApiResponse<T>(originalResponse)
