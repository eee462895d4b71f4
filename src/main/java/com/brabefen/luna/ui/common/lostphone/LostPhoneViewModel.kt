package com.brabefen.luna.ui.common.lostphone

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * State of the account-recovery web page: loading until the first page has finished, and the
 * scripts that hand the page the reply to its WeChat sign-in request.
 */
@HiltViewModel
class LostPhoneViewModel @Inject constructor() : ViewModel() {

    data class LostPhoneUiState(val isLoading: Boolean = true)

    sealed class LostPhoneWebViewUiEvent {
        data class UpdateScriptToWebView(val data: String) : LostPhoneWebViewUiEvent()
    }

    private val mutableUiState = MutableStateFlow(LostPhoneUiState())
    val uiState: StateFlow<LostPhoneUiState> = mutableUiState.asStateFlow()

    private val eventChannel = Channel<LostPhoneWebViewUiEvent>(Channel.BUFFERED)
    val eventFlow = eventChannel.receiveAsFlow()

    fun onPageFinished() {
        mutableUiState.update { it.copy(isLoading = false) }
    }

    /**
     * Sends the page the WeChat auth code, or the error message, as the JSON argument of its
     * androidToJs function (the counterpart of the page's call to android.jsToAndroid).
     */
    fun updateJavascriptToWebView(code: String? = null, errMsg: String? = null) {
        val data = JSONObject()
            .put("action", "login")
            .put("loginType", "wechat")
            .put("code", code ?: JSONObject.NULL)
            .put("errMsg", errMsg ?: JSONObject.NULL)
        viewModelScope.launch {
            eventChannel.send(LostPhoneWebViewUiEvent.UpdateScriptToWebView("androidToJs(${JSONObject.quote(data.toString())})"))
        }
    }
}
