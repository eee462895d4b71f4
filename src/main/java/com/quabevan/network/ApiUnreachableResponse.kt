package com.quabevan.network

import retrofit2.Response

/**
 * An ApiResponse which represents 'unreachable' (raw) error and its origin is I/O.
 */
class ApiUnreachableResponse<T>(
    throwable: Throwable,
    originalResponse: Response<T>
) : ApiErrorResponse<T>(throwable, originalResponse)
