/*
 * Loads and saves the user's consents through BrabeFenAPI on the injected dispatcher in
 * viewModelScope. A fetch replaces approvedConsents only on a 2xx response with a body, marking it
 * loaded; other answers and errors are only logged and keep the previous value. A save raises
 * isSaving, sends the whole map as a JSON array, and on success makes the sent map the new
 * approvedConsents without fetching again. It then lowers isSaving and emits the outcome once
 * through a channel.
 */
package com.brabefen.luna.iam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrabeFenAPI
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The user's marketing consents: read from the server on every resume, and saved as a whole; a
 * save reports whether the server took it.
 */
@HiltViewModel
class AppConsentsViewModel @Inject constructor(
    private val api: BrabeFenAPI,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableApprovedConsents = MutableStateFlow(ApprovedConsentsResult())
    val approvedConsents: StateFlow<ApprovedConsentsResult> = mutableApprovedConsents.asStateFlow()

    private val mutableIsSaving = MutableStateFlow(false)
    val isSaving: Flow<Boolean> = mutableIsSaving

    /**
     * A channel rather than a StateFlow, so each outcome reaches a collector once and is not
     * replayed. The buffer lets send go through before anyone collects.
     */
    private val savedChannel = Channel<Boolean>(Channel.BUFFERED)
    val savedSuccessfully: Flow<Boolean> = savedChannel.receiveAsFlow()

    fun fetchConsents() {
        viewModelScope.launch(dispatcher) {
            try {
                val response = api.getConsents()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // One of only two places that set loaded to true; the other is a successful
                    // save.
                    mutableApprovedConsents.value = ApprovedConsentsResult(parse(body), loaded = true)
                } else {
                    LOG.error("Consents answered {}", response.code())
                }
            } catch (e: Exception) {
                LOG.error("Could not fetch the consents", e)
            }
        }
    }

    fun updateConsents(consents: Map<String, Boolean>) {
        mutableIsSaving.value = true
        viewModelScope.launch(dispatcher) {
            // For example, {a=true, b=false} becomes
            // [{"id":"a","approved":true},{"id":"b","approved":false}].
            val body = JsonArray().apply {
                consents.forEach { (id, approved) ->
                    add(JsonObject().apply {
                        addProperty("id", id)
                        addProperty("approved", approved)
                    })
                }
            }
            val saved = try {
                val response = api.updateConsents(body)
                if (response.isSuccessful) {
                    // The sent map becomes the server's state locally, which rebuilds the screen's
                    // edited copy from it.
                    mutableApprovedConsents.value = ApprovedConsentsResult(consents, loaded = true)
                }
                response.isSuccessful
            } catch (e: Exception) {
                LOG.error("Could not save the consents", e)
                false
            }
            // Exceptions are caught above, so isSaving is lowered and an outcome is sent on every
            // path, and in that order.
            mutableIsSaving.value = false
            savedChannel.send(saved)
        }
    }

    /**
     * Elements that are not objects are skipped, and a missing "approved" counts as false. With
     * duplicate ids the last one wins, e.g. [{"id":"a"},{"id":"a","approved":true}] gives
     * {a=true}.
     */
    private fun parse(list: JsonArray): Map<String, Boolean> =
        list.filterIsInstance<JsonObject>().associate { it["id"].asString to (it["approved"]?.asBoolean ?: false) }

    companion object {
        private val LOG = LoggerFactory.getLogger(AppConsentsViewModel::class.java)
    }
}
