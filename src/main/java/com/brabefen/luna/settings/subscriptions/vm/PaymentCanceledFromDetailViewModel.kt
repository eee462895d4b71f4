/*
 * Holds the cancellation of one unpaid order named by the CancelPayment route. The request is sent
 * from init, and uiState moves from Loading to Normal or ServerError. tryAgain reruns the same
 * request for the same id.
 */
package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.model.subscription.CancelOrderRequest
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.CancelPayment
import com.brabefen.luna.utils.fold
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** The cancellation of an unpaid order: in progress, done, or failed. */
sealed interface PaymentCanceledUiState {
    data object Loading : PaymentCanceledUiState
    data object Normal : PaymentCanceledUiState
    data object ServerError : PaymentCanceledUiState
}

/** Cancels the route's unpaid order when opened, and again on [tryAgain] after a failure. */
@HiltViewModel
class PaymentCanceledFromDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {
    /**
     * Read once from the navigation arguments, so every attempt cancels the same order.
     */
    private val orderId = savedStateHandle.toRoute<CancelPayment>().id

    private val mutableUiState = MutableStateFlow<PaymentCanceledUiState>(PaymentCanceledUiState.Loading)
    val uiState: StateFlow<PaymentCanceledUiState> = mutableUiState.asStateFlow()

    init {
        cancelOrder()
    }

    fun tryAgain() = cancelOrder()

    private fun cancelOrder() {
        // Set before launching, so a retry shows progress at once. Nothing stops overlapping
        // calls: a tryAgain while a request runs launches a second one, and whichever finishes
        // last sets the state.
        mutableUiState.value = PaymentCanceledUiState.Loading
        viewModelScope.launch {
            // The first lambda handles success and ignores the response body. The second handles
            // failure, logging its message and mapping it to ServerError.
            mutableUiState.value = subscriptionRepository.cancelOrder(CancelOrderRequest(orderId)).fold(
                { PaymentCanceledUiState.Normal },
                {
                    logger.error("order not cancelled: {}", it.message)
                    PaymentCanceledUiState.ServerError
                },
            )
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(PaymentCanceledFromDetailViewModel::class.java.simpleName)
    }
}
