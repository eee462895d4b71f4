/*
 * Confirms that a paid order became a subscription. checkActivation runs from init and on
 * tryAgain: it reads the current user, asks the repository for the trade with the route's tradeNo,
 * and stateOf turns the first returned trade into the screen state. uiState starts as Loading and
 * ends as Normal or as ServerError carrying which ActivatingSubscriptionError applies, which lets
 * the screen tell "not active yet" from "check failed".
 */
package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.model.User
import com.brabefen.luna.model.subscription.ConfirmSubscriptionStatus
import com.brabefen.luna.model.subscription.TradeInfo
import com.brabefen.luna.model.subscription.TradeInfoByTradeNoRequest
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.ServiceActivated
import com.brabefen.luna.utils.fold
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** Why the bought plan is not shown as active: not active yet (it may still become so), or the check failed. */
enum class ActivatingSubscriptionError {
    ActivatingSubscriptionRenewableError,
    ActivatingSubscriptionServerError,
}

/** The activation of a paid order: being checked, active ([planName] on order [tradeNo]), or not. */
sealed interface SubscriptionActivatedViewModelUiState {
    data object Loading : SubscriptionActivatedViewModelUiState
    data class Normal(
        val deviceImageUrl: String,
        val planName: String,
        val tradeNo: String,
        val inventoryCode: String,
    ) : SubscriptionActivatedViewModelUiState

    data class ServerError(val activatingSubscriptionError: ActivatingSubscriptionError) :
        SubscriptionActivatedViewModelUiState
}

/**
 * Checks with the service that the route's order [ServiceActivated.tradeNo] is subscribed: a
 * subscribed order is shown as active; one not subscribed yet is a renewable error; a failed request,
 * no such order or no signed-in user is a server error.
 */
@HiltViewModel
class SubscriptionActivatedViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {
    /**
     * Supplies tradeNo for the request and planName for the shown state. The plan name is not read
     * back from the service.
     */
    private val route = savedStateHandle.toRoute<ServiceActivated>()

    private val mutableUiState =
        MutableStateFlow<SubscriptionActivatedViewModelUiState>(SubscriptionActivatedViewModelUiState.Loading)
    val uiState: StateFlow<SubscriptionActivatedViewModelUiState> = mutableUiState.asStateFlow()

    init {
        checkActivation()
    }

    fun tryAgain() = checkActivation()

    private fun checkActivation() {
        // Reset first, so a retry shows progress while the request runs.
        mutableUiState.value = SubscriptionActivatedViewModelUiState.Loading
        viewModelScope.launch {
            // Without a signed-in user no request is made; the check ends at once as a server
            // error.
            val userId = User.currentUser()?.userID ?: run {
                logger.error("user is null")
                mutableUiState.value = serverError(ActivatingSubscriptionError.ActivatingSubscriptionServerError)
                return@launch
            }
            // Only one trade number is asked for, and any trades beyond the first in the answer
            // are ignored.
            mutableUiState.value = subscriptionRepository
                .getTradeInfoByTradeNo(TradeInfoByTradeNoRequest(listOf(route.tradeNo), userId))
                .fold({ trades -> stateOf(trades.firstOrNull()) }, {
                    logger.error("order not read: {}", it.message)
                    serverError(ActivatingSubscriptionError.ActivatingSubscriptionServerError)
                })
        }
    }

    /**
     * Example: an empty answer gives null and a server error. A trade whose subscribeStatus maps
     * to SUBSCRIBE gives Normal with its inventoryCode, or "" when that is null. Any other mapped
     * status gives the renewable error, so tryAgain may later succeed.
     */
    private fun stateOf(trade: TradeInfo?): SubscriptionActivatedViewModelUiState = when {
        trade == null -> serverError(ActivatingSubscriptionError.ActivatingSubscriptionServerError)
        // planName and tradeNo come from the route, not from the trade.
        TradeInfo.confirmSubscriptionStatus(trade.subscribeStatus) == ConfirmSubscriptionStatus.SUBSCRIBE ->
            SubscriptionActivatedViewModelUiState.Normal(
                deviceImageUrl = "",
                planName = route.planName,
                tradeNo = route.tradeNo,
                inventoryCode = trade.inventoryCode ?: "",
            )
        else -> serverError(ActivatingSubscriptionError.ActivatingSubscriptionRenewableError)
    }

    /**
     * Wraps an error kind in the ServerError state, so both error paths build the same type.
     */
    private fun serverError(error: ActivatingSubscriptionError) = SubscriptionActivatedViewModelUiState.ServerError(error)

    private companion object {
        val logger = LoggerFactory.getLogger(SubscriptionActivatedViewModel::class.java.simpleName)
    }
}
