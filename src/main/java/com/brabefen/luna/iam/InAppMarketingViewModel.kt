/*
 * Loads the campaign list from the API and publishes the network state and the parsed campaigns as
 * two flows. fetchCampaigns sets Processing at once, then calls the API on the injected dispatcher
 * and maps the answer to NetworkError, EmptyResponse, EmptyList or Ready. Campaigns are replaced
 * only when a body arrives, so a failed call keeps the previous list.
 */
package com.brabefen.luna.iam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrabeFenAPI
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The campaigns offered to the user. [networkResultState] tells the screen what to draw: the list
 * (Ready), an empty list (EmptyList), no answer at all (EmptyResponse) or a failed request.
 */
@HiltViewModel
class InAppMarketingViewModel @Inject constructor(
    private val api: BrabeFenAPI,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Starts as Ready, so before any fetch the screen draws the list layout over the initial
     * CampaignsResult.
     */
    private val mutableNetworkState = MutableStateFlow<NetworkState>(NetworkState.Ready)
    val networkResultState: Flow<NetworkState> = mutableNetworkState

    private val mutableCampaigns = MutableStateFlow(CampaignsResult())
    val campaignsResult: StateFlow<CampaignsResult> = mutableCampaigns.asStateFlow()

    fun fetchCampaigns() {
        mutableNetworkState.value = NetworkState.Processing
        viewModelScope.launch(dispatcher) {
            // The try expression's value is the new state, so every path, a thrown exception
            // included, ends in one final state.
            mutableNetworkState.value = try {
                val response = api.getCampaigns()
                val body = response.body()
                when {
                    !response.isSuccessful -> {
                        LOG.error("Campaigns answered {}", response.code())
                        NetworkState.NetworkError
                    }
                    body == null -> NetworkState.EmptyResponse
                    else -> {
                        // Elements that are not JSON objects are dropped. A missing linkUrl
                        // becomes an empty string, and a missing id throws and ends as
                        // NetworkError. For example, a body of two objects and one string gives
                        // two campaigns and Ready.
                        val campaigns = body.filterIsInstance<JsonObject>()
                            .map { Campaign(it["id"].asString, it["linkUrl"]?.asString.orEmpty()) }
                        mutableCampaigns.value = CampaignsResult(campaigns)
                        if (campaigns.isEmpty()) NetworkState.EmptyList else NetworkState.Ready
                    }
                }
            } catch (e: Exception) {
                LOG.error("Could not fetch the campaigns", e)
                NetworkState.NetworkError
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(InAppMarketingViewModel::class.java)
    }
}
