/*
 * Turns a device's serial number into one view state for the subscription page.
 * `getSubscriptionsUrl` first asks the repository whether a subscription is available. Only when
 * it is, and the page address is non-blank, does it fetch the auth token and add it to the
 * address. The outcome lands in a `StateFlow`, where null means no request has finished yet.
 */
package com.brabefen.luna.ui.premium

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The subscription page offered after a device setup: its address, signed with the user's
 * subscription token, when a subscription is available for the device.
 */
@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    private val subscriptionsRepository: SubscriptionsRepository
) : ViewModel() {

    sealed interface SubscriptionViewState {
        data class Success(val fullSubscriptionUrl: String) : SubscriptionViewState
        data object Unavailable : SubscriptionViewState
        data class Error(val error: Throwable) : SubscriptionViewState
    }

    /**
     * Stays null until the first `getSubscriptionsUrl` coroutine finishes. Each launched coroutine
     * writes here on its own, so with overlapping calls the last one to finish wins.
     */
    private val mutableSubscriptionViewState = MutableStateFlow<SubscriptionViewState?>(null)
    val subscriptionViewState: StateFlow<SubscriptionViewState?> = mutableSubscriptionViewState.asStateFlow()

    fun getSubscriptionsUrl(serialNumber: String) = viewModelScope.launch {
        val availability = subscriptionsRepository.getSubscriptionsAvailabilityForDevice(serialNumber)
        val url = availability?.url
        // A null availability, `available` false, or a null or blank `url` all give `Unavailable`,
        // and the token is then never requested.
        if (availability?.available != true || url.isNullOrBlank()) {
            mutableSubscriptionViewState.value = SubscriptionViewState.Unavailable
            return@launch
        }
        // The token goes in as a `token` query parameter, encoded by `Uri.Builder`: `page?a=1`
        // with token `t` becomes `page?a=1&token=t`. A failed token fetch becomes `Error` with the
        // repository's throwable.
        mutableSubscriptionViewState.value = when (val token = subscriptionsRepository.getSubscriptionsAuthToken()) {
            is AuResult.Success -> SubscriptionViewState.Success(
                Uri.parse(url).buildUpon().appendQueryParameter("token", token.value).build().toString()
            )
            is AuResult.Failure -> SubscriptionViewState.Error(token.error)
        }
    }
}
