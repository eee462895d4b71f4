package com.brabefen.luna.settings.subscriptions

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.subscription.AliPayParams
import com.brabefen.luna.model.subscription.CancelOrderRequest
import com.brabefen.luna.model.subscription.CloudStorageEvent
import com.brabefen.luna.model.subscription.LatestInventoryResponse
import com.brabefen.luna.model.subscription.OperationApiResponse
import com.brabefen.luna.model.subscription.PaymentRequest
import com.brabefen.luna.model.subscription.SubscriptionCreateOrder
import com.brabefen.luna.model.subscription.SubscriptionCreateOrderRequest
import com.brabefen.luna.model.subscription.SubscriptionReservationsRequest
import com.brabefen.luna.model.subscription.SubscriptionConfig
import com.brabefen.luna.model.subscription.SubscriptionStatus
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.model.subscription.TradeInfoByTradeNoRequest
import com.brabefen.luna.model.subscription.TradeInfoRequest
import com.brabefen.luna.model.subscription.WechatPayParams
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The cloud-video subscriptions of locks: their status, reserving a plan and ordering it, the payment
 * parameters of an order and the orders themselves. Each call answers the service's data, or a failure
 * when the call fails or the service says it did not succeed.
 */
@Singleton
class SubscriptionRepository @Inject constructor(
    private val api: BrabeFenAPI,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) {

    /** The lock's subscriptions in the given status (for example "active"). */
    suspend fun getSubscriptionStatus(houseId: String, lockId: String, status: String): AuResult<SubscriptionStatus> =
        call { api.getSubscriptionStatus(houseId, lockId, status) }

    /** Reserves the plan's inventory for a lock; the answer names the inventory to order. */
    suspend fun reservations(request: SubscriptionReservationsRequest): AuResult<LatestInventoryResponse> =
        call { api.reserveSubscription(request) }

    suspend fun createOrder(request: SubscriptionCreateOrderRequest): AuResult<SubscriptionCreateOrder> =
        call { api.createSubscriptionOrder(request) }

    suspend fun wechatPayment(request: PaymentRequest): AuResult<WechatPayParams> =
        call { api.getWechatPayParams(request) }

    suspend fun aliPayment(request: PaymentRequest): AuResult<AliPayParams> =
        call { api.getAliPayParams(request) }

    suspend fun getTradeInfoByTradeNo(request: TradeInfoByTradeNoRequest): AuResult<List<TradeInfo>> =
        call { api.getTradeInfoByTradeNo(request) }

    suspend fun getTradeInfoByInventoryCode(request: TradeInfoRequest): AuResult<List<TradeInfo>> =
        call { api.getTradeInfoByInventoryCode(request) }

    /** The plans the lock may subscribe to. */
    suspend fun getSubscriptionConfigs(lockId: String): AuResult<List<SubscriptionConfig>> =
        call { api.getSubscriptionConfigs(lockId) }

    /** Cancels an unpaid order; the answer is the cancelled order. */
    suspend fun cancelOrder(request: CancelOrderRequest): AuResult<TradeInfo> =
        call { api.cancelSubscriptionOrder(request) }

    /** The days on which the lock's camera left videos in the cloud, oldest first. */
    suspend fun getCloudStorageDates(lockId: String): AuResult<List<String>> =
        call { api.getCloudStorageDates(lockId) }

    /** The videos the lock's camera left in the cloud on [date]. */
    suspend fun getCloudStorageEvents(lockId: String, date: String): AuResult<List<CloudStorageEvent>> =
        call { api.getCloudStorageEvents(lockId, date) }

    private suspend fun <T : Any> call(request: suspend () -> Response<out OperationApiResponse<T>>): AuResult<T> =
        withContext(dispatcher) {
            try {
                val response = request()
                val body = response.body()
                val data = body?.data
                when {
                    !response.isSuccessful -> AuResult.Failure(HttpException(response))
                    body == null || !body.success || data == null ->
                        AuResult.Failure(IllegalStateException(body?.errorMessage ?: body?.message ?: "Empty answer"))
                    else -> AuResult.Success(data)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AuResult.Failure(e)
            }
        }
}
