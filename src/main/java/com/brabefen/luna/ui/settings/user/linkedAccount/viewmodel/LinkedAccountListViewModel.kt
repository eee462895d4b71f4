/*
 * Drives a settings screen that lists third-party sign-in platforms and lets the user link or
 * delink each one. Screen state lives in one StateFlow holding the platform list and a single
 * nullable dialog or banner event, while one-shot navigation requests go out through a channel
 * exposed as a Flow. Linking starts from either a Google credential or a WeChat callback and ends
 * in linkAccount, which gets a step token, calls the repository, then refreshes the list.
 * Delinking follows the same token, repository, refresh order, and the list is first loaded when
 * the view model is constructed.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.onboard.common.usecase.LoginGoogleCancellationException
import com.brabefen.luna.onboard.common.usecase.SignInWithGoogleDelegate
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.usecase.GenerateThirdPartyListUseCase
import com.brabefen.luna.ui.settings.usecase.GetStepTokenSessionExchangeUseCase
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.model.hasAnyLinkedThirdPartyExcept
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.replace
import dagger.hilt.android.lifecycle.HiltViewModel
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Implements ThirdPartyAccountAuthResponseListener so the auth helper can hand WeChat results back
 * through the two override callbacks.
 */
@HiltViewModel
class LinkedAccountListViewModel @Inject constructor(
    application: Application,
    private val userRepository: UserRepository,
    private val getStepTokenSessionExchangeUseCase: GetStepTokenSessionExchangeUseCase,
    private val thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper,
    private val signInWithGoogleDelegate: SignInWithGoogleDelegate,
    private val generateThirdPartyListUseCase: GenerateThirdPartyListUseCase,
    @IODispatcher val dispatcher: CoroutineDispatcher,
) : AndroidViewModel(application), ThirdPartyAccountAuthResponseListener {

    /**
     * The event field holds one value, so each updateUiEvent call replaces whatever dialog or
     * banner was showing, and null means nothing is shown.
     */
    private val _uiState = MutableStateFlow(LinkedAccountListUiState())
    val uiState: StateFlow<LinkedAccountListUiState> = _uiState.asStateFlow()

    /**
     * Created with the default rendezvous capacity, so trySend delivers only when a collector is
     * already suspended waiting; receiveAsFlow hands each event to one collector.
     */
    private val eventChannel = Channel<LinkedAccountEvent>()
    val event: Flow<LinkedAccountEvent> = eventChannel.receiveAsFlow()

    init {
        // Loading starts on construction, so the first state a collector sees soon becomes
        // ShowLoadingProgress.
        fetchLinkedPlatformList()
    }

    /**
     * Reuses the stepToken already in state when it is non-empty; otherwise exchanges the chosen
     * access token for a new one with the SOCIAL identifier type. Callers treat an empty result as
     * a failed exchange.
     */
    private suspend fun fetchStepToken(identifier: String): String {
        return uiState.value.stepToken.ifEmpty {
            val accessToken = BrabeFenUtils.chooseAccessToken()
            getStepTokenSessionExchangeUseCase.invoke(
                accessToken,
                identifier,
                IdentifierType.SOCIAL.type,
                RecaptchaExecuteAction.UPDATE_IDENTIFIER
            )
        }
    }

    /**
     * Patches the matching entry first so the screen reflects the new linked flag at once, then
     * replaces the whole list with a regenerated one.
     */
    private suspend fun refreshLinkedAccounts(type: LoginType, isLinked: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(
                linkedAccountList = uiState.value.linkedAccountList.replace(
                    with = LinkedAccountModel(type, isLinked),
                    predicate = { it.type == type }
                )
            )
        }
        // When the use case returns null, the locally patched list from the previous step stays in
        // place.
        generateThirdPartyListUseCase.invoke(getApplication<Application>().applicationContext)
            ?.let { thirdPartyList ->
                _uiState.update { currentState ->
                    currentState.copy(
                        linkedAccountList = thirdPartyList
                    )
                }
            }
    }

    /**
     * Clears any dialog or banner, including a processing dialog.
     */
    fun dismissDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                event = null
            )
        }
    }

    /*
     * linked platform related
     */

    fun fetchLinkedPlatformList() {
        LOG.info("Start to fetch linked platform list")
        // Runs on the injected IO dispatcher, and the progress event is set before the use case is
        // called.
        viewModelScope.launch(dispatcher) {
            updateUiEvent(LinkedAccountUiEvent.ShowLoadingProgress)

            // On success, the list and the cleared event are written in one update; a null list
            // swaps the progress for CommonErrorDialog.
            generateThirdPartyListUseCase.invoke(getApplication<Application>().applicationContext)
                ?.let { thirdPartyList ->
                    _uiState.update { currentState ->
                        currentState.copy(
                            linkedAccountList = thirdPartyList,
                            event = null
                        )
                    }
                } ?: updateUiEvent(LinkedAccountUiEvent.CommonErrorDialog)
        }
    }

    /**
     * Shared final step of both the Google and WeChat paths, and it must run inside a coroutine
     * because it suspends on the token exchange and repository call.
     */
    suspend fun linkAccount(loginType: LoginType, code: String) {
        updateUiEvent(LinkedAccountUiEvent.LinkingProcessingDialog)
        val stepToken = fetchStepToken(loginType.value)

        // An empty token stops here, before the repository is called, and shows the link-failure
        // banner.
        if (stepToken.isEmpty()) {
            updateUiEvent(LinkedAccountUiEvent.FailedToLinkErrorBanner)
            return
        }
        when (val result = userRepository.linkAccount(
            stepToken,
            loginType.value,
            code
        )) {
            is AuResult.Failure -> {
                LOG.error("Failed to link Account", result.error)
                // Only HTTP status 428 gives the dialog that names the platform; for example, a
                // 500 or a non-HTTP error gives the generic banner.
                if (result.error is HttpException && result.error.code() == 428) {
                    updateUiEvent(LinkedAccountUiEvent.UnableToLinkErrorDialog(loginType))
                } else {
                    updateUiEvent(LinkedAccountUiEvent.FailedToLinkErrorBanner)
                }
            }

            is AuResult.Success -> {
                LOG.info("Linked Account Successfully")
                // The list is refreshed before the success banner is set, and that banner replaces
                // the processing dialog.
                refreshLinkedAccounts(loginType, true)
                updateUiEvent(LinkedAccountUiEvent.LinkedSuccessBanner)
            }
        }
    }

    /**
     * If the weakly held context is already gone, this returns without setting any UI event.
     */
    fun linkToGoogle(weakContext: WeakReference<Context>) {
        LOG.info("Start linking to Google")
        val context = weakContext.get()
        if (context == null) {
            LOG.info("Context is null")
            return
        }
        viewModelScope.launch {
            updateUiEvent(LinkedAccountUiEvent.LinkingProcessingDialog)
            when (val result = signInWithGoogleDelegate.signIn(context)) {
                is AuResult.Failure -> {
                    LOG.error("Failed to sign in google", result.error)
                    // A user cancelling Google sign-in just closes the processing dialog instead
                    // of showing an error.
                    if (result.error is LoginGoogleCancellationException) {
                        dismissDialog()
                    } else {
                        updateUiEvent(LinkedAccountUiEvent.UnableToAuthenticateErrorBanner)
                    }
                }

                is AuResult.Success -> {
                    LOG.info("Getting google credential successfully, start linking account")
                    // The credential value from the delegate is passed on as the code for
                    // linkAccount.
                    linkAccount(LoginType.GOOGLE, result.value)
                }
            }
        }
    }

    /**
     * No result comes back from this method; the outcome arrives later through
     * onThirdPartyAccountResponse or onWechatAuthError.
     */
    fun linkToWeChat(weakContext: WeakReference<Context>) {
        LOG.info("Start linking to WeChat")
        val context = weakContext.get()
        if (context == null) {
            LOG.info("Context is null")
            return
        }
        if (thirdPartyAccountAuthHelper.isThirdPartyAppInstalled(context).not()) {
            LOG.error("WeChat is not installed")
            updateUiEvent(LinkedAccountUiEvent.UnableToAuthenticateErrorBanner)
            return
        }
        // Keyed by the class simple name, so repeated calls register under the same id.
        val id = LinkedAccountListViewModel::class.java.simpleName
        thirdPartyAccountAuthHelper.registerThirdPartyAccount(context)
        // The listener is added before binding so that a response triggered by the bind has a
        // receiver.
        thirdPartyAccountAuthHelper.addThirdPartyAccountAuthResponseListener(id, this)
        thirdPartyAccountAuthHelper.bindThirdPartyAccount(context, id)
    }

    /**
     * Picks one of three outcomes. An unlinked item requests linking. A linked item shows the
     * delink confirmation when another platform is linked or the user has a password. For example,
     * Google as the only link with no password navigates to the description screen instead.
     */
    fun onLinkedAccountItemClick(linkedAccount: LinkedAccountModel) {
        if (linkedAccount.isLinked) {
            val hasOtherPlatformsLinked = uiState.value.linkedAccountList.hasAnyLinkedThirdPartyExcept(
                linkedAccount.type
            )
            // Comparing with true treats a null current user as having no password.
            if (hasOtherPlatformsLinked || User.currentUser()?.hasPassword() == true) {
                /* trigger confirm delink dialog */
                updateUiEvent(LinkedAccountUiEvent.DelinkConfirmDialog(linkedAccount))
            } else {
                /* navigate to description screen */
                eventChannel.trySend(
                    LinkedAccountEvent.NavigateToDescriptionScreen(
                        linkedAccount
                    )
                )
            }
        } else {
            // this is not a linked platform, start linking to the third party
            eventChannel.trySend(
                LinkedAccountEvent.LinkToThirdParty(
                    linkedAccount.type
                )
            )
        }
    }

    /*
     * link wechat related
     */

    override fun onThirdPartyAccountResponse(loginType: LoginType, code: String) {
        LOG.info("On Third Party Account Response, {}", loginType)
        // Launched on viewModelScope's default dispatcher, not the injected IO dispatcher.
        viewModelScope.launch {
            linkAccount(loginType, code)
        }
    }

    override fun onWechatAuthError(exception: ThirdPartyAccountAuthException) {
        LOG.error("Failed to sign in WeChat", exception)
        // Only the Unknown case gets the common error dialog; every other auth exception shows the
        // authentication banner.
        when (exception) {
            is ThirdPartyAccountAuthException.Unknown -> updateUiEvent(LinkedAccountUiEvent.CommonErrorDialog)
            else -> updateUiEvent(LinkedAccountUiEvent.UnableToAuthenticateErrorBanner)
        }
    }

    /*
    * delink related
    * */

    fun performDelinkPlatformAction(type: LoginType) {
        // Mirrors linkAccount: token first, stop on an empty token, then the repository call, then
        // a refresh with the linked flag set to false.
        viewModelScope.launch(dispatcher) {
            updateUiEvent(LinkedAccountUiEvent.DelinkingProcessingDialog)
            val thirdPartyIdentifier = type.value
            val stepToken = fetchStepToken(thirdPartyIdentifier)

            if (stepToken.isEmpty()) {
                updateUiEvent(LinkedAccountUiEvent.FailedToDelinkErrorBanner)
                return@launch
            }
            val result = userRepository.delinkAccount(stepToken, type.value)
            when (result) {
                is AuResult.Failure -> {
                    LOG.error("Failed to delink account", result.error)
                    updateUiEvent(LinkedAccountUiEvent.FailedToDelinkErrorBanner)
                }

                is AuResult.Success -> {
                    LOG.info("Successfully delinked account")
                    refreshLinkedAccounts(type, false)
                    updateUiEvent(LinkedAccountUiEvent.DelinkSuccessBanner)
                }
            }
        }
    }

    /**
     * Shows the same confirmation dialog that onLinkedAccountItemClick can raise.
     */
    fun showConfirmDelinkDialog(linkedAccount: LinkedAccountModel) {
        updateUiEvent(LinkedAccountUiEvent.DelinkConfirmDialog(linkedAccount))
    }

    /**
     * Passing null has the same effect as dismissDialog.
     */
    fun updateUiEvent(event: LinkedAccountUiEvent?) {
        _uiState.update { currentState ->
            currentState.copy(
                event = event
            )
        }
    }

    companion object {
        /**
         * The logger is named after the class simple name, so log lines carry that short name
         * instead of the full package path.
         */
        val LOG: Logger = LoggerFactory.getLogger(LinkedAccountListViewModel::class.java.simpleName)
    }
}
