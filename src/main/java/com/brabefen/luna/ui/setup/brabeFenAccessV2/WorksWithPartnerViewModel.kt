/*
 * Drives one partner's card in the account-linking setup. On creation it asks the repository which
 * partners the account is linked to, and turns that answer and the partner's fields into a
 * PartnerViewState that fixes which main button the card shows. Every outcome reaches the screen
 * as a ViewModelResult on one LiveData: Processing first, then Success or Failure, with screen
 * events such as Follow or Canceled carried inside. The main-button handler reads the last stored
 * view state, so until a refresh succeeds a click falls to its failure branch. The pending partner
 * id is kept in shared preferences: it is set when the authorization URL arrives, and it is
 * cleared when the authorization completes, when a link code is applied or when the user confirms
 * a cancel.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner
import com.brabefen.luna.ui.setup.PartnersRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * The link of the account to one partner: whether it is linked, the partner's authorization page to link it, the
 * partner's own page or app once linked, and the return from the partner's authorization. The partner whose
 * authorization page was opened is remembered ([pendingPartnerId]), since the return names no partner.
 */
@HiltViewModel(assistedFactory = WorksWithPartnerViewModelFactory::class)
class WorksWithPartnerViewModel @AssistedInject constructor(
    @Assisted private val partner: BrabeFenAccessPartner,
    @Assisted private val partnerId: String,
    @ApplicationContext private val context: Context,
    private val partnersRepository: PartnersRepository
) : ViewModel() {

    /**
     * Being in the companion, the pending-partner helpers take a Context and need no view model
     * instance, so any code holding a Context can read or clear the value.
     */
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(WorksWithPartnerViewModel::class.java.simpleName)
        /**
         * The preference file and key must match between the reader and the writer below; renaming
         * either loses a stored pending partner.
         */
        private const val PREFERENCES = "works_with_partner"
        private const val KEY_PENDING_PARTNER = "pendingPartnerId"

        /** The partner whose authorization page the user was sent to last, until the setup ends. */
        fun pendingPartnerId(context: Context): String? =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_PENDING_PARTNER, null)

        /**
         * Storing null under the key removes it, so pendingPartnerId then answers null. apply
         * updates the in-memory preferences at once and writes to disk in the background, so a
         * read right after sees the new value.
         */
        fun setPendingPartnerId(context: Context, partnerId: String?) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING_PARTNER, partnerId).apply()
        }
    }

    /**
     * Carries both loading states and one-shot events. LiveData keeps only the latest value, and
     * an observer that attaches later receives that latest one.
     */
    private val events = MutableLiveData<ViewModelResult<WorksWithPartnerEvent>>()
    val viewModelEventObservable: LiveData<ViewModelResult<WorksWithPartnerEvent>>
        get() = events

    /**
     * Last successful state, null until the first refresh succeeds. It is handed along with each
     * Processing so the screen can keep showing the old card while reloading.
     */
    private var viewState: WorksWithPartnerEvent.PartnerViewState? = null

    /**
     * Creating the view model starts the first load, so no caller has to trigger it.
     */
    init {
        refresh()
    }

    /** Reads again whether the account is linked to the partner, and shows the partner's card. */
    fun refresh() {
        // The previous state rides with Processing; on the first call it is null.
        events.value = ViewModelResult.Processing(OperationType.INITIALIZATION, value = viewState)
        viewModelScope.launch {
            // Linked means any returned partner has this partnerId. An empty answer counts as not
            // linked rather than as a failure.
            val linked = when (val apps = partnersRepository.getMyIntegratedPartners()) {
                is ApiSuccessResponse -> apps.body.any { it.partnerId == partnerId }
                is ApiEmptyResponse -> false
                is ApiErrorResponse -> {
                    // On error the stored viewState stays as it was, the failure carries a null
                    // tag, and return@launch skips the state update below.
                    logger.warn("Failed to read the linked partners", apps.error)
                    events.value = failure(OperationType.INITIALIZATION, apps.error, null)
                    return@launch
                }
            }
            // The state is stored before it is emitted, so a click handled right after the Success
            // sees the new button type.
            val state = viewStateOf(linked)
            viewState = state
            events.value = ViewModelResult.Success.forInitialization(state)
        }
    }

    private fun viewStateOf(linked: Boolean): WorksWithPartnerEvent.PartnerViewState {
        // The order of the branches matters. An unlinked account always gets SETUP_ACCOUNT. Once
        // linked, an app package wins over a manage URL: for example, linked with appPackageName
        // set and the app not installed gives MANAGE_ACCOUNT_BY_DOWNLOADING_APP even when
        // manageUrl is also set. NONE results only when both are null.
        val singleAction = when {
            !linked -> SingleActionType.SETUP_ACCOUNT
            partner.appPackageName != null ->
                if (GooglePlayUriWrapper(partner.appPackageName).isInstalled(context)) {
                    SingleActionType.MANAGE_ACCOUNT_THROUGH_INSTALLED_APP
                } else {
                    SingleActionType.MANAGE_ACCOUNT_BY_DOWNLOADING_APP
                }
            partner.manageUrl != null -> SingleActionType.MANAGE_ACCOUNT
            else -> SingleActionType.NONE
        }
        // The hero image and the description are shown only when non-blank. The partner name
        // doubles as the hero's content description, and this screen never offers a negative
        // action.
        return WorksWithPartnerEvent.PartnerViewState(
            partnerId = partnerId,
            partnerName = partner.name,
            heroImageUrl = partner.heroImageUrl,
            heroContentDescription = partner.name,
            heroImageVisibility = !partner.heroImageUrl.isNullOrBlank(),
            partnerDescription = partner.description,
            jointDescription = partner.jointDescription,
            partnerDescriptionVisibility = !partner.description.isNullOrBlank(),
            singleActionType = singleAction,
            negativeActionType = NegativeActionType.NONE,
            learnMoreVisibility = !partner.learnMoreUrl.isNullOrBlank()
        )
    }

    /** The card's main button: the partner's authorization page, or its page or app once linked. */
    fun singleActionClick(tag: String) {
        // The branch is picked by the last stored state; a null state lands in the else branch as
        // an UnsupportedOperationException failure.
        when (viewState?.singleActionType) {
            SingleActionType.SETUP_ACCOUNT -> {
                events.value = ViewModelResult.Processing.forEvent(tag)
                viewModelScope.launch {
                    // The pending partner is stored only once a URL is in hand, and before Follow
                    // is emitted, so the id is saved by the time the authorization returns. Empty
                    // and error answers both fail under the cannot-connect fragment tag, not the
                    // caller's tag.
                    when (val answer = partnersRepository.getPartnerOAuthUrl(partnerId)) {
                        is ApiSuccessResponse -> {
                            setPendingPartnerId(context, partnerId)
                            events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.Follow(answer.body.url), tag)
                        }
                        is ApiEmptyResponse -> events.value = ViewModelResult.Failure.forEvent(
                            "No authorization page", IllegalStateException("No authorization page"),
                            WorksWithPartnerV2Fragment.FRAGMENT_TAG_CANNOT_CONNECT
                        )
                        is ApiErrorResponse -> events.value = ViewModelResult.Failure.forEvent(
                            "No authorization page", answer.error, WorksWithPartnerV2Fragment.FRAGMENT_TAG_CANNOT_CONNECT
                        )
                    }
                }
            }
            // The !! holds because MANAGE_ACCOUNT is chosen only when manageUrl is non-null, and
            // partner never changes after construction.
            SingleActionType.MANAGE_ACCOUNT ->
                events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.Follow(partner.manageUrl!!), tag)
            // Installed and not installed differ only in the view state; both emit the same
            // OpenApplication event built from the package name.
            SingleActionType.MANAGE_ACCOUNT_THROUGH_INSTALLED_APP,
            SingleActionType.MANAGE_ACCOUNT_BY_DOWNLOADING_APP ->
                events.value = ViewModelResult.Success.forEvent(
                    WorksWithPartnerEvent.OpenApplication(GooglePlayUriWrapper(partner.appPackageName)), tag
                )
            else -> events.value = failure(OperationType.EVENT, UnsupportedOperationException("No action"), null)
        }
    }

    /**
     * A null URL emits nothing. A blank one is still emitted, but learnMoreVisibility hides the
     * link in that case.
     */
    fun learnMoreClick(tag: String) {
        partner.learnMoreUrl?.let { events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.Follow(it), tag) }
    }

    /** Asks before the link is undone. */
    fun negativeButtonClick(tag: String) {
        // Only asks for confirmation, with the message resource; the unlink itself happens in
        // disconnectAccount.
        events.value = ViewModelResult.Success.forEvent(
            WorksWithPartnerEvent.AppLinksDisconnect(R.string.alert_disconnect_partner_message), tag
        )
    }

    /** Undoes the account's link to the voice assistant. */
    fun disconnectAccount(tag: String) {
        // The caller's tag is carried on Processing, Success and Failure, so the screen can match
        // the reply to its request.
        events.value = ViewModelResult.Processing.forEvent(tag)
        viewModelScope.launch {
            when (val result = partnersRepository.unlinkAlexa()) {
                is AuResult.Success -> events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.DisconnectSucceeded, tag)
                is AuResult.Failure -> events.value = ViewModelResult.Failure.forEvent("Disconnect failed", result.error, tag)
            }
        }
    }

    /** Links the account with the code the voice assistant's app handed back. */
    fun linkToAlexa(code: String) {
        // The pending partner is cleared before the call, so it is gone even if the link fails.
        setPendingPartnerId(context, null)
        events.value = ViewModelResult.Processing(OperationType.EVENT, value = viewState)
        viewModelScope.launch {
            // Success carries no tag, while failure uses the cannot-connect fragment tag.
            when (val result = partnersRepository.linkToAlexa(code)) {
                is AuResult.Success -> events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.LinkToAlexa)
                is AuResult.Failure -> events.value = ViewModelResult.Failure.forEvent(
                    "Link failed", result.error, WorksWithPartnerV2Fragment.FRAGMENT_TAG_CANNOT_CONNECT
                )
            }
        }
    }

    /**
     * The partner's authorization page handed back: a completed authorization shows the card again (now linked), an
     * unfinished one asks whether to stop the setup.
     */
    fun onOAuthResult(completed: Boolean) {
        // A completed authorization clears the pending partner and reloads the link status, which
        // normally turns the button from setup to manage. An unfinished one keeps the pending
        // partner and emits Canceled(false) so the screen can ask.
        if (completed) {
            setPendingPartnerId(context, null)
            refresh()
        } else {
            events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.Canceled(false, partner.name))
        }
    }

    /** Leaves the setup with the partner; [verifiedToCancelByUser] once the user confirmed it. */
    fun cancelOAuthSetup(verifiedToCancelByUser: Boolean, tag: String) {
        // Only a confirmed cancel drops the pending partner; an unconfirmed one leaves it for a
        // later return.
        if (verifiedToCancelByUser) setPendingPartnerId(context, null)
        events.value = ViewModelResult.Success.forEvent(WorksWithPartnerEvent.Canceled(verifiedToCancelByUser, partner.name), tag)
    }

    /** A failure with the code the screen picks its message by: server, network, unsupported, or logged only. */
    private fun failure(operationType: OperationType, error: Throwable, tag: Any?): ViewModelResult<WorksWithPartnerEvent> {
        // The first matching type wins. For example, a click with no view state raises
        // UnsupportedOperationException and gets code 5, while a timeout, being an IOException,
        // gets 3.
        val code = when (error) {
            is HttpException -> 2
            is IOException -> 3
            is UnsupportedOperationException -> 5
            else -> 4
        }
        // The error's message and the error itself travel inside the ViewModelException with the
        // code and tag, so the screen can show the message and log the cause.
        return ViewModelResult.Failure(ViewModelException(operationType = operationType, msg = error.message, cause = error, suplErrCode = code, tag = tag))
    }
}

/** Makes the [WorksWithPartnerViewModel] of one partner. */
@AssistedFactory
interface WorksWithPartnerViewModelFactory {
    /**
     * Hilt supplies the context and repository; the caller supplies only the partner and its id.
     */
    fun create(partner: BrabeFenAccessPartner, partnerId: String): WorksWithPartnerViewModel
}
