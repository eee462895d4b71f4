/*
 * Each checkUserRegion call fetches the answer on the injected dispatcher, wraps it as an AuResult
 * and publishes it to LiveData for the screen to observe.
 */
package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.CheckUserRegionResponse
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/** Asks the cloud whether the signed-in user's region matches one where setup is not offered. */
@HiltViewModel
class CheckUserRegionViewModel @Inject constructor(
    private val api: BrabeFenAPI,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val checkUserRegionState = MutableLiveData<AuResult<CheckUserRegionResponse>>()
    val getCheckUserRegionState: LiveData<AuResult<CheckUserRegionResponse>> get() = checkUserRegionState

    fun checkUserRegion() {
        viewModelScope.launch {
            val result = try {
                val response = withContext(dispatcher) { api.checkUserRegion() }
                val body = response.body()
                // A successful status with an empty body also counts as a failure, reported as an
                // HttpException built from the response.
                if (response.isSuccessful && body != null) AuResult.Success(body)
                else AuResult.Failure(HttpException(response))
            } catch (e: Exception) {
                // Any exception thrown by the call becomes a Failure instead of ending the
                // coroutine.
                AuResult.Failure(e)
            }
            // Runs after withContext returns, so it is back on viewModelScope's main dispatcher,
            // where value may be set directly.
            checkUserRegionState.value = result
        }
    }
}
