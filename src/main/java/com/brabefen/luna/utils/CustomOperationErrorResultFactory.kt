/*
 * Turns a non-success ApiResponse into a failed BasicOperationResult whose error code and
 * throwable come from one of two caller-supplied lambdas. Error responses go to onErrorResponse,
 * empty responses go to onEmptyResponse, and a success response throws IllegalArgumentException,
 * so callers must pass only failures.
 */
package com.brabefen.luna.utils

import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse

open class CustomOperationErrorResultFactory<T, EC, E : Throwable>
    (private val onEmptyResponse: () -> Pair<EC, E>,
     private val onErrorResponse: (ApiErrorResponse<*>)-> Pair<EC, E>)
    :  OperationErrorResultFactory<T, EC ,E> {


        override fun invoke(apiResponse: ApiResponse<*>): BasicOperationResult<T, EC, E> {



            return when (apiResponse) {
                is ApiErrorResponse -> {
              // The lambda gets the whole error response, so it can pick a code from its details;
              // only the returned pair reaches the result.
              val(ec,e)  =   onErrorResponse(apiResponse)


                BasicOperationResult<T,EC,E>(errorCode = ec, error = e)

                }
                is ApiEmptyResponse -> {
                    val(ec,e)   =    onEmptyResponse()

                    BasicOperationResult(errorCode = ec, error = e)
                }

                is ApiSuccessResponse -> {
                    // This should never happen!  This method should only be invoked when ApiResponse isn't a Success response!
                    throw IllegalArgumentException("Did not receive an error response.")
                }

            }


    }



}
