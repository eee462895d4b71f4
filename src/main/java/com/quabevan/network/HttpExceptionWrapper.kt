/*
 * Retrofit HTTP exception whose message reports the status code and error body text.
 */
package com.quabevan.network

import retrofit2.HttpException
import retrofit2.Response

class HttpExceptionWrapper(response: Response<*>) : HttpException(response) {

    override fun message(): String {
        return "status=${code()};errorBody=${response()?.errorBody()?.string()}"
    }
}
