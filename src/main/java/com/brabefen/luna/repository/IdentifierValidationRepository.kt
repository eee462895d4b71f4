/*
 * Calls an endpoint that checks whether an email has been auto-verified and offers an Rx Single
 * that polls it. The suspend check turns a 401 into EmailExpiredException. The Rx version runs
 * that check inside rxSingle and throws a marker exception for any result that is neither verified
 * nor expired. retryWhen answers the marker with a 200 ms timer, so the whole check runs again.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.model.VerificationModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx2.rxSingle
import org.reactivestreams.Publisher
import retrofit2.HttpException

/**
 * Handles identifier validations.
 */

internal class IdentifierValidationRepository constructor(private val apiClient: BrabeFenAPIClientWrapper) {

   lateinit var accessToken: String

   // Endpoint Validation

   suspend fun checkAutoVerification(
      verificationModel: VerificationModel,
      email: String
   ): AuResult<AutoVerificationEmail> =
      when (
         val response = apiClient.checkAutoVerificationEmail(
            verificationModel.value,
            email
         )
      ) {
         is AuResult.Success -> {
            response
         }
         is AuResult.Failure -> {
            when (response.error) {
               is HttpException -> {
                  // A 401 is reported as EmailExpiredException; other HTTP codes pass through
                  // unchanged.
                  if (response.error.code() == 401) {
                     AuResult.Failure(EmailExpiredException)
                  } else {
                     AuResult.Failure(response.error)
                  }
               }
               else -> {
                  AuResult.Failure(response.error)
               }
            }
         }
      }

   fun rxCheckAutoVerificationAndRetry(
      verificationModel: VerificationModel,
      email: String
   ): Single<AuResult<AutoVerificationEmail>> {
      return rxSingle {
         checkAutoVerification(verificationModel, email)
      }.map { result ->
         when (result) {
            is AuResult.Success -> {
               if (!result.value.verified) {
                  // An unverified success becomes the marker, so polling goes on with no attempt
                  // count until verified, expired or another error.
                  throw IllegalStateException("retry to get result")
               }
               result
            }
            is AuResult.Failure -> {
               // Expired is the only failure handed to the subscriber; every other failure,
               // network errors included, is retried.
               if (result.error != EmailExpiredException) {
                  throw IllegalStateException("retry to get result")
               } else {
                  result
               }
            }
         }
      }.retryWhen { errors ->
         errors.flatMap {
            // Only the marker, matched by type and exact message, resubscribes after 200 ms; any
            // other error ends the Single.
            if (it is IllegalStateException && it.message == "retry to get result") {
               Flowable.timer(200, TimeUnit.MILLISECONDS)
            } else {
               Flowable.error<Any?>(it)
            }
         }
      }
   }

   companion object
}
