/*
 * Loads partner lists from the API wrapper and narrows them in layers. getAvailablePartners
 * requests the partner tags first and the partners second, and then keeps only tagged partners
 * unless the feature flag or the caller turns the filter off. getPartner, getIntegrablePartners
 * and getSupportedIntegrablePartnersForLock each start from that result and then look up one id,
 * drop partners the user already has, or keep only ids that the stored lock supports. Failures are
 * returned as AuResult.Failure; only getAvailablePartnersAsync turns them into exceptions.
 */
package com.brabefen.luna.ui.setup

import com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner
import com.brabefen.luna.model.brabeFenAccess.AlexaData
import com.brabefen.luna.model.brabeFenAccess.PartnersOAuthData
import com.brabefen.luna.model.brabeFenAccess.Token
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.SimpleOperationErrorResultFactory
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault

import java.util.concurrent.CompletableFuture
import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import retrofit2.Response

/**
 * LockRepository is used only to read the lock in getSupportedIntegrablePartnersForLock; every
 * remote call goes through mApi.
 */
class PartnersRepository @Inject constructor(private val mApi: BrabeFenAPIClientWrapper, private val mLockRepository: LockRepository) {
  companion object {
    private val logger: Logger = LoggerFactory.getLogger(PartnersRepository::class.java.simpleName)
  }

  /**
   * Passing forceAvailableTagFilterOff = true returns every partner in server order, with no tag
   * filtering and no sorting.
   */
  suspend fun getAvailablePartners(forceAvailableTagFilterOff: Boolean = false): AuResult<List<BrabeFenAccessPartner>> {
    return when (val tagsResponse = mApi.getBrabeFenAccessPartnerTags()) {
      is ApiSuccessResponse -> {
        // collect a set of all the unique partner ids
        val availablePartnerIds = tagsResponse.body.flatMap { it.appItems }.toHashSet()

        // The partners request is only made after the tags request succeeds, so a tag failure
        // returns early with one network call.
        when (val partnersResponse = mApi.getBrabeFenAccessPartners()) {
          is ApiSuccessResponse -> {
            var partners = partnersResponse.body

            // Example: tag appItems [a,b] and [b] give the set {a,b}, and partners a, c, b become
            // a and b, sorted by name. Because of toMap, if two partners share an id, only the
            // last one is kept.
            if(!AppFeaturesModel.isDisplayAllPartnersEnabled() && !forceAvailableTagFilterOff) {
              // Filter with 'available' tag
              partners = partners.map { it.id to it }.toMap().filterKeys { availablePartnerIds.contains(it) }.values.sortedBy{ partner -> partner.name }
            }

            AuResult.Success(partners)
          }
          is ApiEmptyResponse -> {
            // An empty body is wrapped as an error response with a NullPointerException, so it is
            // logged and returned like an ApiErrorResponse.
            val err =
              ApiResponse.Companion.create<List<BrabeFenAccessPartner>>(NullPointerException("Unexpected Empty Response: ${partnersResponse.rawResponse}"), Response.success(null, partnersResponse.rawResponse))
            logger.warn("Failed to get partners: ${err.errorBody}", err.error)
            AuResult.Failure(err.error)
          }
          is ApiErrorResponse -> {
            logger.warn("Failed to get partners: ${partnersResponse.errorBody}", partnersResponse.error)
            AuResult.Failure(partnersResponse.error)
          }
        }
      }
      is ApiEmptyResponse -> {
        val err =
          ApiResponse.Companion.create<List<String>>(NullPointerException("Unexpected Empty Response: ${tagsResponse.rawResponse}"), Response.success(null, tagsResponse.rawResponse))
        logger.warn("Failed to get partner tags: ${err.errorBody}", err.error)
        AuResult.Failure(err.error)
      }
      is ApiErrorResponse -> {
        logger.warn("Failed to get partner tags: ${tagsResponse.errorBody}", tagsResponse.error)
        AuResult.Failure(tagsResponse.error)
      }
    }
  }

  /**
   * The future runs in GlobalScope, so no lifecycle cancels it. A Failure completes it
   * exceptionally with the same error, and the tag filter stays at its default.
   */
  fun getAvailablePartnersAsync(): CompletableFuture<List<BrabeFenAccessPartner>> = GlobalScope.future {
    when (val result = getAvailablePartners()) {
      is AuResult.Success -> result.value
      is AuResult.Failure -> throw result.error
    }
  }

  suspend fun getPartner(partnerId: String): AuResult<BrabeFenAccessPartner> {
    // The tag filter is forced off so that untagged partners can still be found by id. If ids
    // repeat, the first match wins.
    return when (val result = getAvailablePartners(forceAvailableTagFilterOff = true)) {
      is AuResult.Success -> {
        val partner = result.value.firstOrNull {
          it.id == partnerId
        }

        if (partner == null) {
          logger.warn("Partner could not be found")
          AuResult.Failure(IllegalStateException("Partner could not be found"))
        } else {
          AuResult.Success(partner)
        }
      }
      is AuResult.Failure -> {
        AuResult.Failure(result.error)
      }
    }
  }

  suspend fun getPartnerOAuthUrl(partnerId: String): ApiResponse<PartnersOAuthData> = mApi.getPartnerOAuthUrl(partnerId)

  suspend fun getPartnerAuthToken(partnerTokenName: String): ApiResponse<Token> =
    mApi.getBrabeFenAccessPartnerAuthToken(partnerTokenName)

  suspend fun getMyIntegratedPartners(): ApiResponse<List<BrabeFenAPIClient.MyAppsResponse>> {
    return mApi.getMyApps()
  }

  suspend fun getIntegrablePartners(): AuResult<List<BrabeFenAccessPartner>> {
    return when (val result = getAvailablePartners()) {
      is AuResult.Failure -> {
        // The Failure from getAvailablePartners is returned unchanged.
        logger.warn("Failed to get available partners list.  Returning empty list.")
        result
      }
      is AuResult.Success -> {
        val availablePartners = result.value

        // Empty and error responses are turned into error results by the factory
        val errorFactory = SimpleOperationErrorResultFactory<List<BrabeFenAPIClient.MyAppsResponse>>()
        val op = when (val response = getMyIntegratedPartners()) {
          is ApiEmptyResponse -> errorFactory(response)
          is ApiSuccessResponse -> BasicOperationResult(response.body)
          is ApiErrorResponse -> errorFactory(response)
        }
        // The error branch asserts errorCode is non-null, so an error result without a code throws
        // at that point.
        when (op.isError()) {
          true -> {
            val errorCode = op.errorCode!!
            val error = op.error
            val message = "Failed to retrieve integrate partner list: error=$errorCode"
            logger.warn(message, error)
            AuResult.Failure(error.orDefault(message))
          }
          false -> {
            // Example: available partners [a,b,c] and myApps partnerIds {b} give [a,c].
            val ownedPartnersId = op.data!!
                .map { it.partnerId }
                .toHashSet()
            val availableIntegrablePartners = availablePartners.filterNot {
              ownedPartnersId.contains(it.id)
            }
            AuResult.Success(availableIntegrablePartners)
          }
        }
      }
    }
  }

  suspend fun getSupportedIntegrablePartnersForLock(lockId: String, excludePreviouslyIntegrated: Boolean = false): AuResult<List<BrabeFenAccessPartner>> {
    //Get lock capabilities
    val lock = mLockRepository.lockFromDB(lockId) ?: let {
      logger.error("Cannot find lock")
      logger.debug("Lock Id:" + lockId)
      return AuResult.Failure(IllegalStateException("Could not find lock from db"))
    }

    val supportedPartners = lock.capabilities?.supportedPartners?.toHashSet()

    // Null capabilities, a null list or an empty list all give an empty Success and make no
    // network calls.
    if(supportedPartners.isNullOrEmpty()) {
      return AuResult.Success(listOf())
    }

    // The two branches handle failure differently. The integrable path returns its Failure, but
    // the available path turns a failure into an empty list and so into an empty Success.
    val availablePartners = if (excludePreviouslyIntegrated) {
      when (val result = getIntegrablePartners()) {
        is AuResult.Success -> result.value
        is AuResult.Failure -> {
          logger.warn("Could not get integrable partners")
          return result
        }
      }
    } else {
      when (val result = getAvailablePartners()) {
        is AuResult.Success -> result.value
        is AuResult.Failure -> {
          logger.error("Could not retrieve the available partners list", result.error)
          logger.info("No available partner list found")
          listOf()
        }
      }
    }

    //Filter available partner list to only those supported by the lock
    return AuResult.Success(availablePartners.filter { supportedPartners.contains(it.id) })
  }

  /**
   * These Alexa and Google Home calls return the wrapper's AuResult with no extra handling.
   */
  suspend fun getAlexaLinkedStatus(): AuResult<AlexaData> = mApi.getAlexaLinkedStatus()

  suspend fun linkToAlexa(code: String): AuResult<Unit> = mApi.linkToAlexa(code)

  suspend fun unlinkAlexa(): AuResult<AlexaData> = mApi.unlinkAlexa()

  suspend fun disconnectGoogleHome(): AuResult<Unit> = mApi.disconnectGoogleHome()
}
