/*
 * Two StateFlows carry the screen state, enrolment and the request list, and each starts as
 * Processing before moving to Success or Failure. checkEnrollment reads the current user through
 * the Rx API on the injected dispatcher and chains into loadAccessList only for an enrolled user;
 * otherwise the list keeps its last state. loadAccessList fetches through the repository and both
 * publishes and returns the result, so a caller can act on the same outcome. Both are suspend
 * functions, so the caller's scope decides how long they live.
 */
package com.brabefen.luna.orchestra.v1.dashboard

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.R
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.v1.repository.OrchestraV2Repository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The access-request list: whether the signed-in user has enrolled in access requests (the account's
 * optedInToOrchestra), and the user's requests, loaded once enrolment is known and on each refresh.
 */
class AccessRequestListViewModel(
    private val dispatcher: CoroutineDispatcher,
    private val api: BrabeFenAPI,
    private val repository: OrchestraV2Repository
) : ViewModel() {

    /**
     * Holds the initialization Processing state until checkEnrollment first runs.
     */
    private val enrolled = MutableStateFlow<ViewModelResult<Boolean>>(ViewModelResult.Processing.forInitialization())
    val enrolledState: StateFlow<ViewModelResult<Boolean>> = enrolled.asStateFlow()

    private val accessList = MutableStateFlow<ViewModelResult<List<AccessRequest>>>(ViewModelResult.Processing.forInitialization())
    val accessListState: StateFlow<ViewModelResult<List<AccessRequest>>> = accessList.asStateFlow()

    /** Asks the cloud whether the user is enrolled; an enrolled user's list is loaded then. */
    suspend fun checkEnrollment() {
        enrolled.value = ViewModelResult.Processing.forEvent()
        val optedIn = try {
            // A null optedInToOrchestra counts as not enrolled.
            withContext(dispatcher) { api.getCurrentUser().await().optedInToOrchestra == true }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            enrolled.value = ViewModelResult.Failure.forEvent("Could not check the enrolment", e)
            return
        }
        enrolled.value = ViewModelResult.Success.forEvent(optedIn)
        // Runs in the same coroutine, so enrolment shows Success before the list load starts.
        if (optedIn) loadAccessList()
    }

    suspend fun loadAccessList(): AuResult<List<AccessRequest>> {
        accessList.value = ViewModelResult.Processing.forEvent()
        // Fetched on the injected dispatcher; the when maps each AuResult case onto the matching
        // ViewModelResult and keeps the error for a Failure.
        val result = withContext(dispatcher) { repository.loadAccessRequests() }
        accessList.value = when (result) {
            is AuResult.Success -> ViewModelResult.Success.forEvent(result.value)
            is AuResult.Failure -> ViewModelResult.Failure.forEvent("Could not load the access requests", result.error)
        }
        return result
    }

    @StringRes
    fun getEmptyListMessage(): Int = R.string.ihs_access_request_list_empty

    class Factory(private val dispatcher: CoroutineDispatcher, private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each create builds a new repository around the API from BrabeFenUtils; modelClass is
            // not checked, so this factory returns an AccessRequestListViewModel whatever class is
            // asked for.
            val api = BrabeFenUtils.getBrabeFenAPI()
            return AccessRequestListViewModel(dispatcher, api, OrchestraV2Repository(BrabeFenAPIClientWrapper(api))) as T
        }
    }
}
