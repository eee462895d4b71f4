package com.quabevan.network

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * Common class used by API responses.
 *
 * @param T the type of the response object
 */
@Suppress("unused") // T is used in extending classes
sealed class ApiResponse<T>(internal val mOriginalResponse: Response<T>) {
    val code: Int get() = mOriginalResponse.code()

    val headers: Headers get() = mOriginalResponse.headers()

    val message: String get() = mOriginalResponse.message()

    val rawResponse: okhttp3.Response get() = mOriginalResponse.raw()

    /** The body of a success as the result's data, else the failed result [errorFactory] makes of this response. */
    fun <EC, E : Throwable> extractData(
        errorFactory: com.brabefen.luna.utils.OperationErrorResultFactory<T, EC, E>
    ): com.brabefen.luna.utils.BasicOperationResult<T, EC, E> =
        if (this is ApiSuccessResponse) com.brabefen.luna.utils.BasicOperationResult(body) else errorFactory(this)

    companion object {

        /**
         * Arbitrary error response code to represent response error that was generated internally.
         */
        const val ERROR_CODE_IO = 10001

        // An exception with no response gets a synthetic response, so code, headers and errorBody
        // stay readable on the result.
        fun <T> create(error: Throwable, response: Response<T>? = null): ApiErrorResponse<T> {
            return when {
                // I/O failures and internally generated I/O error responses count as unreachable
                error is IOException || response?.code() == ERROR_CODE_IO -> {
                    ApiUnreachableResponse(
                        error,
                        response ?: Response.error(ERROR_CODE_IO, "".toResponseBody())
                    )
                }
                else -> {
                    // Synthesized with code 10000 and a text body, e.g. "err:timeout" for a
                    // message of "timeout".
                    ApiErrorResponse(error,
                        response ?: Response.error(
                            10000,
                            "err:${error.message}".toResponseBody("text/plain".toMediaType())
                        ))
                }
            }
        }

        fun <T> create(response: Response<T>): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body()
                // A successful call yields ApiSuccessResponse only with a non-null body and a
                // status other than 204.
                if (body == null || response.code() == HttpURLConnection.HTTP_NO_CONTENT) { // HTTP 204: no content
                    ApiEmptyResponse(response)
                } else {
                    ApiSuccessResponse(body, response)
                }
            } else {
                ApiErrorResponse(HttpExceptionWrapper(response), response)
            }
        }
    }
}

internal inline fun <T> wrap(body: () -> Response<T>) = try {
    ApiResponse.create(body())
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of turning into an error response.
    throw e
} catch (e: Exception) {
    ApiResponse.create(e, null)
}
