/*
 * Decides where the subscriptions entry leads for one lock. loadStatus runs from init and on
 * tryAgain: it reads the lock from the local database to get its house id, asks the service for
 * the lock's active subscriptions, and maps the answer to Detail with an inventory code, to
 * PlanList, or to ServerError. Each run first resets the state to Loading.
 */
package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionsStatus
import com.brabefen.luna.utils.fold
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** Where the lock's subscriptions stand: loading, failed, an active subscription to show, or none (the plans). */
sealed interface SubscriptionStatusUiState {
    data object Loading : SubscriptionStatusUiState
    data object ServerError : SubscriptionStatusUiState
    data class Detail(val inventoryCode: String) : SubscriptionStatusUiState
    data object PlanList : SubscriptionStatusUiState
}

/**
 * Reads the active subscriptions of the route's lock: the first one with an inventory goes to its
 * details, none to the plan list; a missing lock or a failed request is a server error.
 */
@HiltViewModel
class SubscriptionStatusViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {
    /**
     * Read once from the navigation arguments; every retry checks the same lock.
     */
    private val lockId = savedStateHandle.toRoute<SubscriptionsStatus>().lockId

    private val mutableUiState = MutableStateFlow<SubscriptionStatusUiState>(SubscriptionStatusUiState.Loading)
    val uiState: StateFlow<SubscriptionStatusUiState> = mutableUiState.asStateFlow()

    init {
        loadStatus()
    }

    fun tryAgain() = loadStatus()

    private fun loadStatus() {
        mutableUiState.value = SubscriptionStatusUiState.Loading
        viewModelScope.launch {
            // The lock is needed for its houseID. When it is missing, no request is made and the
            // state becomes ServerError.
            val lock = lockRepository.coLockFromDB(lockId) ?: run {
                logger.error("lock is null")
                mutableUiState.value = SubscriptionStatusUiState.ServerError
                return@launch
            }
            // firstNotNullOfOrNull skips subscriptions without an inventoryCode. Example:
            // [A(null), B("X1")] gives Detail("X1"), while an empty list or one where every code
            // is null gives PlanList. Overlapping retries are not guarded, so the request that
            // finishes last sets the state.
            mutableUiState.value = subscriptionRepository.getSubscriptionStatus(lock.houseID, lockId, ACTIVE).fold(
                { status ->
                    status.subscriptions.firstNotNullOfOrNull { it.inventoryCode }
                        ?.let { SubscriptionStatusUiState.Detail(it) }
                        ?: SubscriptionStatusUiState.PlanList
                },
                {
                    logger.error("subscription status not read: {}", it.message)
                    SubscriptionStatusUiState.ServerError
                },
            )
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(SubscriptionStatusViewModel::class.java.simpleName)
        /**
         * The status filter passed to the repository; the cloud video view model uses the same
         * literal.
         */
        const val ACTIVE = "active"
    }
}
