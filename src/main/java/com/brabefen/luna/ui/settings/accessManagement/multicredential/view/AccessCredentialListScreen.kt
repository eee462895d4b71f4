/*
 * Drives the access credential list screen. A stateful composable listens to the view model's
 * result flow and turns each Processing, Success or Failure result into flags held in Compose
 * state. A stateless content composable then draws those flags inside a modal bottom sheet layout.
 * Control runs in a loop: a user action calls a view model method, the view model publishes a
 * result, and a keyed effect reacts by updating flags, asking for the list again or navigating. On
 * first composition the screen asks the view model to set up the user state, and that init result
 * starts the list load; when the screen leaves composition the view model is reset.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.MultiCredentialException
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.CredentialListViewModel
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.CredentialListViewModel.CredentialListProcessingType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

import org.slf4j.LoggerFactory

/**
 * Used only by the result branches that need no UI change.
 */
private val logger = LoggerFactory.getLogger("AccessCredentialListScreen")

/**
 * Stateful entry point: it owns the flag states, reacts to view model results and forwards
 * navigation callbacks, while AccessCredentialListContent only draws. bannerColor is an ARGB int
 * turned into a Compose Color for the banner background.
 */
@Composable
fun AccessCredentialListScreen(
    viewModel: CredentialListViewModel,
    credentialType: CredentialType,
    onGoToAddCredential: () -> Unit = {},
    onRenameCredential: (CredentialResponse) -> Unit = {},
    onNavigateBack: () -> Unit = {},
    bannerColor: Int
) {
    // Collected without an initial value, so viewState is a StateFlow whose current value is read
    // at once. Collection follows the lifecycle, so results are not handled while the screen is
    // stopped; the latest value is read again when it comes back.
    val viewResultState = viewModel.viewState.collectAsStateWithLifecycle()
    // Starts as null, meaning no list has loaded yet. EmptyCredentialList stores an empty list
    // instead, so the content can tell "not loaded" apart from "no credentials".
    val credentialListState = rememberSaveable { createSelectedCredentialState() }
    val showNetworkErrorState = rememberSaveable { createNetworkErrorState() }

    // Raised by the CheckSlotForCredentialUpperLimitError failure and read through
    // isLockLimitShown; onLimitDismiss clears it together with the slot error flag.
    val showCheckSlotForLockError = rememberSaveable { createLockLimitState() }

    // shown when the lock already hit its upper limit
    val showCheckSlotError = rememberSaveable { createSlotErrorState() }

    // Raised by both GetMultiCredentialNetworkError and CheckSlotNetworkError.
    val showDeleteCredentialError = rememberSaveable { createDeleteErrorState() }
    // Raised by both GetMultiCredentialServerError and CheckSlotServerError.
    val showConfirmDeleteFailed = rememberSaveable { createConfirmDeleteState() }
    // Raised by GetMultiCredentialError and CheckSlotError; onOperationFailDismiss clears this
    // flag and the two flags above in one call.
    val showRetrySnackBar = rememberSaveable { createOperationFailState() }
    // True from the moment a delete starts processing until its success or failure arrives, so it
    // tracks a delete in flight.
    val showRetry = rememberSaveable { createRetryState() }

    // The banner flags use plain remember, unlike the rememberSaveable flags above, so they are
    // not kept across activity recreation.
    val visiblePositiveBanner = remember { mutableStateOf(false) }
    val visibleNegativeBanner = remember { mutableStateOf(false) }

    // disabled while the slot check before adding a credential is in progress
    val isActionEnable = remember { mutableStateOf(true) }

    // Both strings are resolved during composition because stringResource is composable and cannot
    // be called inside the LaunchedEffect below.
    val successMsg = stringResource(R.string.multi_cred_payment_credentialDeletedSuccessfully)
    val errorMsg = stringResource(id = R.string.multi_cred_error_deleteFailedSnackBar)
    val bannerState = rememberPelneTroBannerState(
        type = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(backgroundColor = Color(bannerColor))
    )

    // Restarts whenever either banner flag changes, and the negative banner wins. Example: a
    // delete succeeds (positive true), then a later delete fails (negative true), so only the
    // error banner shows. With both flags false the banner is hidden, so a dismiss callback that
    // clears its flag also hides the banner.
    LaunchedEffect(visiblePositiveBanner.isPositiveBannerShown(), visibleNegativeBanner.isNegativeBannerShown()) {
        if (visibleNegativeBanner.isNegativeBannerShown()) {
            bannerState.showBanner(
                message = errorMsg,
                bannerType = BannerType.NEGATIVE_BANNER
            )
        } else if (visiblePositiveBanner.isPositiveBannerShown()) {
            bannerState.showBanner(message = successMsg, bannerType = BannerType.POSITIVE_BANNER)
        } else {
            bannerState.hide()
        }
    }

    // Always enabled, so system back on this screen calls onNavigateBack instead of the default
    // pop. The sheet's handler in AccessCredentialListContent is registered later and takes over
    // while the sheet is visible.
    BackHandler(true) {
        onNavigateBack()
    }

    // Keyed on the current result, so the block runs again each time the view model publishes a
    // different value; a result equal to the previous one does not re-run it. The Unit key adds
    // nothing to the restart condition.
    LaunchedEffect(viewResultState.getViewResult(), Unit) {
        when (val result = viewResultState.getViewResult()) {
            is ViewModelResult.Processing -> {
                // Only the delete and slot check processing tags change the UI; any other tag is
                // just logged.
                when (result.tag) {
                    CredentialListProcessingType.DeleteCredentialProcess -> {
                        showRetry.setRetryShown(true)
                    }
                    CredentialListProcessingType.CheckSlotForCredentialProcess -> {
                        // Disables the add action so the check cannot be started twice; the
                        // GoToAddCredential success and every slot check failure below enable it
                        // again.
                        isActionEnable.setCredentialActionEnabled(false)
                    }
                    else -> { logger.info("No operation when processing in AccessCredentialListScreen") }
                }
            }
            is ViewModelResult.Success -> {
                when (val viewState = result.value) {
                    is CredentialListViewModel.ViewState.InitViewState -> {
                        showNetworkErrorState.setOwnerFlag(viewState.isOwner)
                        // The init result is what starts the first list load; later loads come
                        // from a delete success.
                        viewModel.getCredentialList()
                        // The init state can carry banner flags, so a banner can show as soon as
                        // the screen opens.
                        visiblePositiveBanner.setPositiveBannerShown(viewState.tempPositiveBannerShow)
                        visibleNegativeBanner.setNegativeBannerShown(viewState.tempNegativeBannerShow)
                    }
                    is CredentialListViewModel.ViewState.GetMultiCredential -> {
                        credentialListState.setCredentialList(viewState.credentialList)
                    }
                    is CredentialListViewModel.ViewState.EmptyCredentialList -> {
                        credentialListState.setCredentialList(emptyList())
                    }
                    is CredentialListViewModel.ViewState.GoToAddCredential -> {
                        isActionEnable.setCredentialActionEnabled(true)
                        onGoToAddCredential()
                    }
                    is CredentialListViewModel.ViewState.DeleteCredentialSuccess -> {
                        // If in showRetry state, stop loading
                        showRetry.setRetryShown(false)
                        // Loads the list again from the view model, then raises the success
                        // banner.
                        viewModel.getCredentialList()
                        visiblePositiveBanner.setPositiveBannerShown(true)
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                when (result.cause) {
                    // Without lock or user info the screen leaves through the same callback as
                    // back.
                    MultiCredentialException.GetLockOrUserInfoError -> {
                        onNavigateBack()
                    }
                    MultiCredentialException.GetMultiCredentialError -> {
                        showRetrySnackBar.setOperationFailShown(true)
                    }
                    MultiCredentialException.GetMultiCredentialServerError -> {
                        showConfirmDeleteFailed.setConfirmDeleteShown(true)
                    }
                    MultiCredentialException.GetMultiCredentialNetworkError -> {
                        showDeleteCredentialError.setDeleteErrorShown(true)
                    }
                    // A lock upper limit failure raises the slot error flag, while the credential
                    // upper limit failure below raises the lock limit flag. Each failure of the
                    // slot check also enables the add action again.
                    MultiCredentialException.CheckSlotForLockUpperLimitError -> {
                        showCheckSlotError.setSlotErrorShown(true)
                        isActionEnable.setCredentialActionEnabled(true)
                    }
                    MultiCredentialException.CheckSlotForCredentialUpperLimitError -> {
                        showCheckSlotForLockError.setLockLimitShown(true)
                        isActionEnable.setCredentialActionEnabled(true)
                    }
                    MultiCredentialException.CheckSlotError -> {
                        showRetrySnackBar.setOperationFailShown(true)
                        isActionEnable.setCredentialActionEnabled(true)
                    }
                    MultiCredentialException.CheckSlotNetworkError -> {
                        showDeleteCredentialError.setDeleteErrorShown(true)
                        isActionEnable.setCredentialActionEnabled(true)
                    }
                    MultiCredentialException.CheckSlotServerError -> {
                        showConfirmDeleteFailed.setConfirmDeleteShown(true)
                        isActionEnable.setCredentialActionEnabled(true)
                    }
                    // A delete failure shows the negative banner instead of a dialog flag and does
                    // not reload the list.
                    MultiCredentialException.DeleteCredentialError -> {
                        // If in showRetry state, stop loading
                        showRetry.setRetryShown(false)

                        // display error message by banner
                        visibleNegativeBanner.setNegativeBannerShown(true)
                    }
                }
            }
        }
    }

    // Runs once when the screen enters composition; its result comes back through viewState and
    // starts the list load in the effect above.
    LaunchedEffect(key1 = Unit) {
        viewModel.initUserState()
    }

    // Only starts the slot check; navigation to the add screen happens later, on the
    // GoToAddCredential success.
    val onAddCredential: () -> Unit = {
        viewModel.checkSlotForCredential()
    }

    // Delete passes only the credential id to the view model; the list, retry state and banners
    // change once the result comes back through viewState.
    AccessCredentialListContent(
        onNavigateBack = onNavigateBack,
        onAddCredential = onAddCredential,
        isCredentialActionEnabled = isActionEnable.isCredentialActionEnabled(),
        onRenameCredential = onRenameCredential,
        onDeleteCredential = { fp ->
            viewModel.unregisterCredential(fp.id)
        },

        credentials = credentialListState.getCredentialList(),
        isNetworkErrorShown = showNetworkErrorState.isNetworkErrorShown(),
        isSlotErrorShown = showCheckSlotError.isSlotErrorShown(),
        isLockLimitShown = showCheckSlotForLockError.isLockLimitShown(),
        onLimitDismiss = {
            showCheckSlotForLockError.setLockLimitShown(false)
            showCheckSlotError.setSlotErrorShown(false)
        },
        isDeleteErrorShown = showDeleteCredentialError.isDeleteErrorShown(),
        isConfirmDeleteShown = showConfirmDeleteFailed.isConfirmDeleteShown(),
        isOperationFailShown = showRetrySnackBar.isOperationFailShown(),
        onOperationFailDismiss = {
            showDeleteCredentialError.setDeleteErrorShown(false)
            showConfirmDeleteFailed.setConfirmDeleteShown(false)
            showRetrySnackBar.setOperationFailShown(false)
        },
        onRetry = {
            viewModel.handleErrorAndRetry()
        },
        isRetryShown = showRetry.isRetryShown(),
        bannerState = bannerState,
        onDismissPositiveBanner = { visiblePositiveBanner.setPositiveBannerShown(false) },
        onDismissNegativeBanner = { visibleNegativeBanner.setNegativeBannerShown(false) },
        credentialType = credentialType
    )

    // Calls reset on the view model when the screen leaves composition, pairing with the
    // initUserState call made on entry.
    DisposableEffect(Unit) {
        onDispose { viewModel.reset() }
    }
}

/**
 * Stateless renderer that takes flags and callbacks and places the credential body inside a modal
 * bottom sheet layout, with SelectionSheetLayout as the sheet. It holds only UI-local state: the
 * sheet state, a coroutine scope, the selected credential and the sheet-open flag.
 */
@Composable
fun AccessCredentialListContent(
    onNavigateBack: () -> Unit,
    onAddCredential: () -> Unit,
    isCredentialActionEnabled: Boolean,
    onRenameCredential: (CredentialResponse) -> Unit,
    onDeleteCredential: (CredentialResponse) -> Unit,
    credentials: List<CredentialResponse>?,
    isNetworkErrorShown: Boolean,
    isSlotErrorShown: Boolean,
    isLockLimitShown: Boolean,
    onLimitDismiss: () -> Unit,
    isDeleteErrorShown: Boolean,
    isConfirmDeleteShown: Boolean,
    isOperationFailShown: Boolean,
    onOperationFailDismiss: () -> Unit,
    onRetry: () -> Unit,
    isRetryShown: Boolean,
    bannerState: BannerState,
    onDismissPositiveBanner: () -> Unit,
    onDismissNegativeBanner: () -> Unit,
    credentialType: CredentialType
) {
    // confirmValueChange refuses HalfExpanded, so the sheet only moves between Hidden and
    // Expanded.
    val viewSelectionState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        confirmValueChange = {
            it != ModalBottomSheetValue.HalfExpanded
        }
    )
    // Sheet show and hide are suspend functions, so they need a scope tied to this composition;
    // the scope is also passed down for toggleBottomSheet.
    val scope = rememberCoroutineScope()

    // Created here and passed to both the sheet and the body, so both read and write the same
    // instance; it starts as null.
    val selectedCredential = remember { mutableStateOf<CredentialResponse?>(null) }

    val isViewSheetOpen = remember { mutableStateOf(false) }

    // Enabled only while the sheet is visible, so back then hides the sheet instead of leaving the
    // screen.
    BackHandler(viewSelectionState.isVisible) {
        scope.launch {
            viewSelectionState.hide()
        }
    }
    // The transparent sheet background leaves only what SelectionSheetLayout draws visible.
    MainTheme {
        ModalBottomSheetLayout(
            modifier = Modifier.fillMaxSize(),
            sheetState = viewSelectionState,
            sheetBackgroundColor = Color.Transparent,
            sheetContent = {
                SelectionSheetLayout(
                    selectedCredential = selectedCredential,
                    isViewSheetOpen = isViewSheetOpen,
                    credential = credentialType,

                    onRenameCredential = onRenameCredential,

                    scope = scope,
                    state = viewSelectionState
                )
            },
            content = {
                AccessCredentialListContentBody(
                    onNavigateBack = onNavigateBack,
                    onAddCredential = onAddCredential,
                    credentialType = credentialType,
                    isCredentialActionEnabled = isCredentialActionEnabled,
                    onDeleteCredential = onDeleteCredential,
                    credentials = credentials,
                    isNetworkErrorShown = isNetworkErrorShown,
                    isSlotErrorShown = isSlotErrorShown,
                    isLockLimitShown = isLockLimitShown,
                    onLimitDismiss = onLimitDismiss,
                    isDeleteErrorShown = isDeleteErrorShown,
                    isConfirmDeleteShown = isConfirmDeleteShown,
                    isOperationFailShown = isOperationFailShown,
                    onOperationFailDismiss = onOperationFailDismiss,
                    onRetry = onRetry,
                    isRetryShown = isRetryShown,
                    isSelectionSheetOpen = isViewSheetOpen,
                    bannerState = bannerState,
                    onDismissPositiveBanner = onDismissPositiveBanner,
                    onDismissNegativeBanner = onDismissNegativeBanner,

                    selectedCredential = selectedCredential,
                    scope = scope,
                    state = viewSelectionState
                )
            }
        )
    }
}

/**
 * Flips the sheet: hides it if it is visible and shows it otherwise. The work runs in a launched
 * coroutine because show and hide are suspend calls, so visibility is checked when the coroutine
 * runs and the call returns before the animation ends.
 */
fun toggleBottomSheet(scope: CoroutineScope, state: ModalBottomSheetState) {
    scope.launch {
        if (state.isVisible) {
            state.hide()
        } else {
            state.show()
        }
    }
}

/**
 * mutableStateOf(null) on its own infers MutableState<Nothing?>, so the result is cast to the
 * nullable list type, and the suppression covers that cast.
 */
@Suppress("UNCHECKED_CAST")
private fun createSelectedCredentialState(): MutableState<List<CredentialResponse>?> {
    return mutableStateOf(null) as MutableState<List<CredentialResponse>?>
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<List<CredentialResponse>?>.getCredentialList(): List<CredentialResponse>? {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<List<CredentialResponse>?>.setCredentialList(
    credentials: List<CredentialResponse>?
) {
    this.value = credentials
}

/**
 * Each flag has its own factory returning a fresh false state, so every rememberSaveable above
 * gets a separate instance.
 */
@Suppress("UNCHECKED_CAST")
private fun createNetworkErrorState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isNetworkErrorShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun createLockLimitState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isLockLimitShown(): Boolean {
    return this.value
}

/**
 * Each flag has a getter and setter pair that just reads or writes value; since the receiver type
 * is the same for all, any pair works on any Boolean state.
 */
@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setLockLimitShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun createSlotErrorState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isSlotErrorShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setSlotErrorShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun createDeleteErrorState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isDeleteErrorShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setDeleteErrorShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun createConfirmDeleteState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isConfirmDeleteShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setConfirmDeleteShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun createOperationFailState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isOperationFailShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setOperationFailShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun createRetryState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isRetryShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setRetryShown(isShown: Boolean) {
    this.value = isShown
}

/**
 * The banner flag accessors have no factory; their states come from mutableStateOf(false) in the
 * screen.
 */
@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isPositiveBannerShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setPositiveBannerShown(isShown: Boolean) {
    this.value = isShown
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isNegativeBannerShown(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setNegativeBannerShown(isShown: Boolean) {
    this.value = isShown
}

/**
 * Read during composition, so a change to the enabled flag recomposes the content with the new
 * value.
 */
@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.isCredentialActionEnabled(): Boolean {
    return this.value
}

@Suppress("UNCHECKED_CAST")
private fun MutableState<Boolean>.setCredentialActionEnabled(isEnable: Boolean) {
    this.value = isEnable
}

/**
 * Returns the current value of the collected viewState; read during composition, it makes the
 * caller recompose when the value changes.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> State<T>.getViewResult(): T {
    return this.value
}

/**
 * Writes the given boolean into the receiver state.
 */
private fun MutableState<Boolean>.setOwnerFlag(isOwner: Boolean) {
    this.value = isOwner
}
