/*
 * Carries a failure's cause together with its response, and exposes that response's error body.
 */
package com.quabevan.network

import okhttp3.ResponseBody
import retrofit2.Response

open class ApiErrorResponse<T>(
    val error: Throwable,
    originalResponse: Response<T>
) : ApiResponse<T>(originalResponse) {
    val errorBody: ResponseBody? get() = mOriginalResponse.errorBody()
}
