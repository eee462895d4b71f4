package com.quabevan.network

import retrofit2.Response

/**
 * Successful response that carries no body (e.g. HTTP 204).
 */
class ApiEmptyResponse<T>(originalResponse: Response<T>) :
    ApiResponse<T>(originalResponse)
