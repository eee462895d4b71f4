package com.brabefen.luna.orchestra.v1.enrollment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.v1.repository.OrchestraV2Repository
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.JsonObject
import com.quabevan.network.model.KeyConstants
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

/**
 * Enrolment in service providers' access requests: checks that the user owns a lock a provider can be
 * given, then opts the account in (its optedInToOrchestra). The web pages it sends the user to are
 * tracked so that the screen can react when the user comes back.
 */
class OrchestraEnrollmentViewModel(
    private val api: BrabeFenAPI,
    private val repository: OrchestraV2Repository
) : ViewModel() {

    enum class OrchEnrollStatus { INIT, PENDING, SUCCESS, GENERAL_ERROR, ACCOUNT_NOT_FOUND, ACCOUNT_ALREADY_USED }

    enum class BrowserEvent { SUBSCRIBE, HARDWARE, SUPPORT }

    enum class BrowserState { OPEN, RETURNED }

    data class ViewState(val userEmail: String, val enrollStatus: OrchEnrollStatus)

    /** A web page the user was sent to, and whether they came back from it. */
    data class BrowserRequest(val event: BrowserEvent, val state: BrowserState)

    private val viewState = MutableStateFlow(ViewState(User.currentUser()?.email.orEmpty(), OrchEnrollStatus.INIT))
    val state: StateFlow<ViewState> = viewState.asStateFlow()

    private val browserRequest = MutableStateFlow<BrowserRequest?>(null)
    val browserState: StateFlow<BrowserRequest?> = browserRequest.asStateFlow()

    /** Whether the user owns a lock that service providers can be given. */
    suspend fun awaitCompatibleLockResponse(): Boolean = withContext(Dispatchers.IO) {
        val user = repository.syncAndGetCurrentUser()
        repository.getOrchestraCompatibleOwnedLocks(user).isNotEmpty()
    }

    /** Opts the account in; the cloud answers 404 when it has no such account, 409 when it is tied to another. */
    fun enroll() {
        setStatus(OrchEnrollStatus.PENDING)
        viewModelScope.launch(Dispatchers.IO) {
            val optIn = JsonObject().apply { addProperty(KeyConstants.KEY_OPTED_IN_TO_ORCHESTRA, true) }
            val status = try {
                val response = api.updateUser(optIn).await()
                when {
                    response.isSuccessful -> OrchEnrollStatus.SUCCESS
                    response.code() == 404 -> OrchEnrollStatus.ACCOUNT_NOT_FOUND
                    response.code() == 409 -> OrchEnrollStatus.ACCOUNT_ALREADY_USED
                    else -> OrchEnrollStatus.GENERAL_ERROR
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                OrchEnrollStatus.GENERAL_ERROR
            }
            setStatus(status)
        }
    }

    /** Leaves an error status, so that the same error can show again. */
    fun clearErrorState() {
        if (viewState.value.enrollStatus != OrchEnrollStatus.PENDING && viewState.value.enrollStatus != OrchEnrollStatus.SUCCESS) {
            setStatus(OrchEnrollStatus.INIT)
        }
    }

    fun setPendingWebRequest(event: BrowserEvent) {
        browserRequest.value = BrowserRequest(event, BrowserState.OPEN)
    }

    fun onBrowserResult() {
        browserRequest.value = browserRequest.value?.copy(state = BrowserState.RETURNED)
    }

    /** The page could not be opened. */
    fun onBrowserError() {
        browserRequest.value = null
        setStatus(OrchEnrollStatus.GENERAL_ERROR)
    }

    fun clearPendingBrowserRequest() {
        browserRequest.value = null
    }

    private fun setStatus(status: OrchEnrollStatus) {
        viewState.value = viewState.value.copy(enrollStatus = status)
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val api = BrabeFenUtils.getBrabeFenAPI()
            return OrchestraEnrollmentViewModel(api, OrchestraV2Repository(BrabeFenAPIClientWrapper(api))) as T
        }
    }
}
