/*
 * Builds SDK error values from three kinds of failure: a device JSON reply, a raw Retrofit
 * Response and the wrapped ApiResponse types. BrabeFenError adds a numeric code and an optional
 * string code to RuntimeException. The nested interfaces describe how error codes expose internal
 * and external codes, a key, possible sources, a description and a user action. The companion
 * factories return BrabeFenOperationException for server and device failures, and
 * BrabeFenInternalOperationException when the device JSON cannot be read.
 */
package com.quabevan.error

import com.quabevan.Log
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

@Suppress("MemberVisibilityCanBePrivate")
abstract class BrabeFenError constructor(
    val code: Int,
    val codeStr: String?,
    msg: String?,
    cause: Throwable?
) : RuntimeException(msg, cause) {
    /**
     * fromDeviceResponse reads getInternalCode, getErrorString and getProperties from an
     * implementation to fill the new exception.
     */
    interface ErrorCode<EK : ErrorKey, ES : ErrorSource, EP : ErrorProperties<EK, ES>> {
        fun getInternalCode(): Int
        fun getExternalCode(): Int
        fun getErrorString(): String
        fun getProperties(): EP
    }

    interface ErrorKey
    interface ErrorSource
    interface ErrorProperties<EK : ErrorKey, ES : ErrorSource> {
        fun getErrorKey(): EK
        fun getPossibleErrorSources(): List<ES>
        fun getDescription(): String
        fun getUserMessageAction(): String
    }

    companion object {
        private val TAG = BrabeFenError::class.java.simpleName

        /**
         * Returns null when payload.error equals COMM_SUCCESS, and an operation exception
         * otherwise. A missing payload or error key, or any other exception inside the try, gives
         * the internal LOCK_UNKNOWN_ERROR exception instead of propagating.
         */
        @JvmStatic
        @Suppress("unused")
        fun fromDeviceResponse(json: JSONObject): BrabeFenError? {
            try {
                val errorString = json.getJSONObject("payload").getString("error")
                if (errorString != "COMM_SUCCESS") {
                    val errorCode = BrabeFenOperationException.OperationErrorCode.resolveErrorString(
                        errorString
                    )
                    return BrabeFenOperationException(
                        errorCode.getInternalCode(),
                        errorCode.getErrorString(),
                        errorCode.getProperties().getDescription(),
                        null
                    )
                }
                return null
            } catch (e: Exception) {
                Log.w(TAG, "Exception: ", e)
                val errorCode = BrabeFenInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR
                return BrabeFenInternalOperationException(
                    errorCode,
                    errorCode.getProperties().getUserMessageAction(),
                    e
                )
            }
        }

        /**
         * Code -2 marks a response whose body was empty; the HttpException keeps the original
         * response as the cause.
         */
        fun emptyBodyError(response: Response<*>, message: String): BrabeFenOperationException {
            return BrabeFenOperationException(-2, null, message, HttpException(response))
        }

        /**
         * Accepts only failed responses; a successful one throws IllegalArgumentException. The
         * message is the server error body text when there is one, else the given message, else an
         * empty string. For example, a 404 with body "not found" gives code 404 and message "not
         * found".
         */
        fun fromResponse(response: Response<*>, message: String? = null): BrabeFenOperationException {
            if (response.isSuccessful)
                throw IllegalArgumentException("The response is not an error response: [$response]")

            val code = response.code()
            val serverMessage = response.errorBody()
            // Reading string() consumes the error body, so it cannot be read again from this
            // response afterwards.
            val errorMessage = serverMessage?.string()
            val msg = when {
                serverMessage != null && errorMessage != null -> errorMessage
                message == null -> ""
                else -> message
            }
            val originalHttpException = retrofit2.HttpException(response)
            return BrabeFenOperationException(code, null, msg, originalHttpException)
        }
        /**
         * Uses the same message rules as fromResponse, applied to the ApiResponse wrapper. An
         * empty response goes to emptyBodyError with code -2, and the success case throws.
         */
        fun fromApiResponse(response: ApiResponse<*>, message: String? = null): BrabeFenOperationException {
            return when (response) {
                is ApiSuccessResponse ->
                    throw IllegalArgumentException("The response is not an error response: [$response]")
                is ApiErrorResponse -> {
                    val code = response.code
                    val serverMessage = response.errorBody
                    val errorMessage = serverMessage?.string()
                    val msg = when {
                        serverMessage != null && errorMessage != null -> errorMessage
                        message == null -> ""
                        else -> message
                    }
                    val originalHttpException = retrofit2.HttpException(response.mOriginalResponse)
                    BrabeFenOperationException(code, null, msg, originalHttpException)
                }
                is ApiEmptyResponse -> emptyBodyError(response.mOriginalResponse, message ?: "")
            }
        }
    }
}
