/*
 * Loads the lock from the local database when the view model is created. On request, it fetches
 * the trade record for the route's inventory code, works out ownership and a renewal status, and
 * publishes a Normal state. Both paths report problems by switching the shared state flow to
 * ServerError. Callers observe uiState and must call getTradeInfo themselves, because init only
 * loads the lock.
 */
package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.subscription.ConfirmPurchaseStatus
import com.brabefen.luna.model.subscription.ConfirmSubscriptionStatus
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.model.subscription.TradeInfoRequest
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.VsSubscriptionDetails
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException

import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import javax.inject.Inject

@HiltViewModel
class VsDetailSubscriptionViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository
) : ViewModel() {
    /**
     * Both route values are decoded from the saved state handle, so they are fixed for the life of
     * this view model.
     */
    val lockId = savedStateHandle.toRoute<VsSubscriptionDetails>().lockId
    val inventoryCode = savedStateHandle.toRoute<VsSubscriptionDetails>().inventoryCode

    /**
     * Set by the init coroutine when the lock is found; while it is null, Normal gets empty lock
     * and house names.
     */
    private var _lock: Lock? = null

    private val mutableUiState: MutableStateFlow<VsDetailSubscriptionUiState> =
        MutableStateFlow(VsDetailSubscriptionUiState.Loading)

    var uiState: StateFlow<VsDetailSubscriptionUiState> = mutableUiState.asStateFlow()

    init {
        // A missing lock only logs and shows ServerError; a later getTradeInfo call can still
        // replace that state with Normal.
        viewModelScope.launch {
            lockRepository.coLockFromDB(lockId)?.let {
                _lock = it
            } ?: run {
                logger.error("lock is null")
                showServerError()
            }
        }
    }

    private fun showServerError() {
        mutableUiState.value = VsDetailSubscriptionUiState.ServerError
    }

    fun getTradeInfo() {
        // Publishing Loading first clears any earlier Normal or ServerError while the request is
        // in flight.
        mutableUiState.value = VsDetailSubscriptionUiState.Loading

        viewModelScope.launch {
            // Only the first trade record of the response is used, since the request carries a
            // single inventory code.
            ViewModelException.handleResult(
                result = subscriptionRepository.getTradeInfoByInventoryCode(
                    TradeInfoRequest(
                        listOf(inventoryCode)
                    )
                ),
                type = OperationType.EVENT,
                onSuccess = { tradeInfos ->
                    val tradeInfo = tradeInfos.first()

                    val isOwner = User.currentUser()?.let {
                        // Ownership is a plain match between the record's user id and the
                        // signed-in user's id.
                        tradeInfo.userId == it.userID
                    } ?: run {
                        // With no signed-in user, the record counts as not owned rather than
                        // failing the load.
                        logger.error("user id is null")
                        false
                    }
                    val renewType =
                        when {
                            // Branches are tried in order and the first match wins: PAID with
                            // SUBSCRIBE gives RENEW; PENDING purchase gives NEEDED_PAY whatever
                            // the subscribe status; PAID with PENDING subscription gives
                            // PAYED_EXCEPTION_SUBSCRIPTION; any other pair yields null.
                            TradeInfo.confirmPurchaseStatus(tradeInfo.purchaseStatus) == ConfirmPurchaseStatus.PAID && TradeInfo.confirmSubscriptionStatus(tradeInfo.subscribeStatus) == ConfirmSubscriptionStatus.SUBSCRIBE ->
                                SubscriptionStatus.RENEW

                            TradeInfo.confirmPurchaseStatus(tradeInfo.purchaseStatus) == ConfirmPurchaseStatus.PENDING ->
                                SubscriptionStatus.NEEDED_PAY

                            TradeInfo.confirmPurchaseStatus(tradeInfo.purchaseStatus) == ConfirmPurchaseStatus.PAID && TradeInfo.confirmSubscriptionStatus(tradeInfo.subscribeStatus) == ConfirmSubscriptionStatus.PENDING ->
                                SubscriptionStatus.PAYED_EXCEPTION_SUBSCRIPTION

                            else -> null
                        }
                    mutableUiState.value = VsDetailSubscriptionUiState.Normal(
                        lockName = _lock?.name ?: "",
                        houseName = _lock?.houseName ?: "",
                        tradeInfo = tradeInfo,
                        isSubscriptionOwner = isOwner,
                        subscriptionType = renewType,
                        inventoryCode = inventoryCode
                    )
                },
                onFailure = {
                    logger.error("get lock subscription capabilities error: ${it.error}")
                    showServerError()
                }
            )
        }
    }

    /**
     * getTradeInfo never produces NORMAL; that value appears only as the default of
     * Normal.subscriptionType.
     */
    enum class SubscriptionStatus {
        NORMAL, RENEW, NEEDED_PAY, PAYED_EXCEPTION_SUBSCRIPTION
    }

    companion object {
        private val logger: Logger =
            LoggerFactory.getLogger(VsDetailSubscriptionViewModel::class.simpleName)
    }
}
