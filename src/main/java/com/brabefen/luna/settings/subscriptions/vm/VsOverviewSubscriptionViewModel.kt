/*
 * Drives the subscription-plans screen for one lock, whose id comes from the navigation route. A
 * load starts when the view model is created and again on each tryAgain call. Each load first
 * shows Loading, then reads the lock from the local database, then asks the subscription
 * repository for that lock's plans. The screen observes uiState and sees Normal with the lock's
 * name, house name and plans, or ServerError when the lock is absent or the plans request fails.
 */
package com.brabefen.luna.settings.subscriptions.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.brabefen.luna.model.subscription.SubscriptionConfig
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.settings.subscriptions.navigation.VsOverviewSubscriptions
import com.brabefen.luna.utils.fold
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** The plans screen: loading, failed, or the plans offered to the lock [lockName] of [houseName]. */
sealed interface VsOverviewSubscriptionUiState {
    data object Loading : VsOverviewSubscriptionUiState
    data object ServerError : VsOverviewSubscriptionUiState
    data class Normal(
        val lockName: String,
        val houseName: String,
        val subscription: List<SubscriptionConfig>,
    ) : VsOverviewSubscriptionUiState
}

/** Loads the route's lock and the plans it may subscribe to; a missing lock or a failed request is a server error. */
@HiltViewModel
class VsOverviewSubscriptionViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val subscriptionRepository: SubscriptionRepository,
) : ViewModel() {
    /**
     * Read once from the typed navigation route; every later load uses this same id.
     */
    private val lockId = savedStateHandle.toRoute<VsOverviewSubscriptions>().lockId

    private val mutableUiState = MutableStateFlow<VsOverviewSubscriptionUiState>(VsOverviewSubscriptionUiState.Loading)
    val uiState: StateFlow<VsOverviewSubscriptionUiState> = mutableUiState.asStateFlow()

    init {
        loadPlans()
    }

    fun tryAgain() = loadPlans()

    private fun loadPlans() {
        // Loading is set before the coroutine starts, so a retry after ServerError shows progress
        // until the new result arrives.
        mutableUiState.value = VsOverviewSubscriptionUiState.Loading
        viewModelScope.launch {
            // A lock missing from the local database ends the load as ServerError, and the plans
            // are then never requested.
            val lock = lockRepository.coLockFromDB(lockId) ?: run {
                logger.error("lock is null")
                mutableUiState.value = VsOverviewSubscriptionUiState.ServerError
                return@launch
            }
            // The first branch builds Normal from the plans and the second logs the error and
            // gives ServerError; missing lock or house names become empty strings, so Normal
            // always carries non-null text.
            mutableUiState.value = subscriptionRepository.getSubscriptionConfigs(lockId).fold(
                { VsOverviewSubscriptionUiState.Normal(lock.name ?: "", lock.houseName ?: "", it) },
                {
                    logger.error("plans not read: {}", it.message)
                    VsOverviewSubscriptionUiState.ServerError
                },
            )
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(VsOverviewSubscriptionViewModel::class.java.simpleName)
    }
}
