/*
 * Renders the bridge setup step where the user picks one lock to connect, driven by a view model's
 * UI state. The public screen collects that state and hands it, with view model methods and
 * navigation lambdas, to a private content composable. The content draws a radio list of locks
 * grouped under house headers. It also shows a spinner until the list arrives, a quit confirmation
 * dialog and an error overlay. Selection, dialog visibility and errors are all read from the
 * state, taps on them go back to view model methods, and page views, exits and button clicks are
 * reported through an optional tracking callback.
 */
package com.brabefen.luna.ui.setup.bridgeV2

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonContinue
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonQuit
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonTertiary
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger.ButtonClick
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger.PageExit
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger.PageView
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.ui.setup.bridgeV2.model.AvailableLocksItem
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupChooseLockBaseItem
import com.brabefen.luna.ui.setup.bridgeV2.model.HouseTitleItem
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockError.ALL_LOCKS_CONNECTED_ERROR
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockError.NO_AVAILABLE_LOCK_ERROR
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockError.UNKNOWN_ERROR
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockUiState
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockViewModel
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun BridgeSetupChooseLockScreen(
    viewModel: BridgeSetupChooseLockViewModel,
    onContinuePressed: (lockId: String) -> Unit,
    onQuit: () -> Unit,
    onGetHelp: () -> Unit,
    onUnknownErrorAction: () -> Unit,
    onTrackingEvent: ((TrackingEventTrigger) -> Unit)? = null
) {
    // Collection follows the lifecycle, so it pauses while the screen is below the started state,
    // and each new state value recomposes everything below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // The continue lambda reads selectedLockId at tap time, so with no selection (null) the tap
    // does not navigate. The continue tracking event is still sent, because the content fires it
    // before calling this lambda.
    BridgeSetupChooseLockContent(
        state = state,
        onSelectLock = viewModel::getSelectLock,
        onContinue = { state.selectedLockId?.let(onContinuePressed) },
        onQuitConfirmation = viewModel::handleQuitConfirmation,
        onQuit = onQuit,
        onGetHelp = onGetHelp,
        onUnknownErrorAction = onUnknownErrorAction,
        onTrackingEvent = onTrackingEvent
    )

    // Registered but disabled, so system back is not intercepted here
    BackHandler(false) {}
}

/**
 * Turns a mixed item list into rows: house title items become left-aligned headers and lock items
 * become radio rows. A row's selected mark comes only from the isLockSelected predicate, so it
 * changes only when the caller's state changes.
 */
@Composable
fun AvailableLockList(
    list: List<BridgeSetupChooseLockBaseItem>,
    isLockSelected: (lockId: String) -> Boolean,
    onLockSelected: (item: BridgeSetupChooseLockBaseItem) -> Unit
) {
    LazyColumn(
        modifier = Modifier.padding(top = MainTheme.dimens.spacing20)
    ) {
        // Rows are identified by position only, since no keys are given, so reordering the list
        // rebinds rows by index.
        items(list.size) { index ->
            when (val item = list[index]) {
                is HouseTitleItem -> PelneTroHeaderSmallText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = MainTheme.dimens.spacing16)
                        .padding(
                            top = MainTheme.dimens.spacing24,
                            bottom = MainTheme.dimens.spacing8
                        ),
                    text = item.houseName,
                    textAlign = TextAlign.Start
                )
                is AvailableLocksItem -> PelneTroRadioItem(
                    title = item.lockName,
                    selected = isLockSelected(item.lockId)
                ) {
                    // The whole item is passed up, not just its lockId, leaving the caller to
                    // decide what a selection stores.
                    onLockSelected(item)
                }
            }
        }
    }
}

/**
 * Stateless rendering of one state snapshot. Every user action leaves through a callback, and
 * nothing is remembered locally, so the caller's state alone decides what is shown.
 */
@Composable
private fun BridgeSetupChooseLockContent(
    state: BridgeSetupChooseLockUiState,
    onSelectLock: (item: BridgeSetupChooseLockBaseItem) -> Unit,
    onContinue: () -> Unit,
    onQuitConfirmation: (show: Boolean) -> Unit,
    onQuit: () -> Unit,
    onGetHelp: () -> Unit,
    onUnknownErrorAction: () -> Unit,
    onTrackingEvent: ((TrackingEventTrigger) -> Unit)? = null
) {
    // The same resolved description serves as the page label in tracking and as the text shown at
    // the top of the column.
    val pageDescription = stringResource(R.string.lockDetected_pageDescription)

    // One page view is reported when the effect starts and one page exit when it is disposed. With
    // a null tracker neither is sent.
    DisposableEffectWithLifecycle(
        onCreate = { onTrackingEvent?.invoke(PageView(pageDescription)) },
        onDispose = { onTrackingEvent?.invoke(PageExit) }
    )

    // Rebuilt on each recomposition, so it compares against the latest selectedLockId. When the
    // selection is null, every radio row is unselected.
    val isLockSelected = { lockId: String ->
        lockId == state.selectedLockId
    }

    MainTheme {
        // The top bar close icon does not quit directly: it sends a quit click event and then asks
        // the view model to show the confirmation dialog.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.default_quitButtonText),
                    trailingIcon = Icons.XMARK.resId,
                    onTrailingClick = {
                        onTrackingEvent?.invoke(ButtonClick(TrackingEventButtonQuit))
                        onQuitConfirmation(true)
                    }
                )
            },
            bottomBar = {
                PelneTroDoubleButtonDock(
                    primaryContent = {
                        val continueText = stringResource(id = R.string.setupDevice_continueButtonTitle)
                        PelneTroPrimaryButton(
                            text = continueText,
                            onClick = {
                                onTrackingEvent?.invoke(
                                    ButtonClick(
                                        TrackingEventButtonContinue(continueText)
                                    )
                                )
                                onContinue()
                            }
                        )
                    },
                    secondaryContent = {
                        val getHelpText = stringResource(id = R.string.default_getHelpButtonText)
                        PelneTroTertiaryButton(
                            text = getHelpText,
                            onClick = {
                                onTrackingEvent?.invoke(
                                    ButtonClick(
                                        TrackingEventButtonTertiary(getHelpText)
                                    )
                                )
                                onGetHelp()
                            }
                        )
                    }
                )
            },
            content = { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The description text stays visible in every state, including while loading.
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = MainTheme.dimens.spacing16,
                                end = MainTheme.dimens.spacing16,
                                top = MainTheme.dimens.spacing28
                            ),
                        text = pageDescription,
                        textAlign = TextAlign.Start
                    )
                    // A null list means still loading and renders no rows. An empty list also
                    // renders no rows, but it does not trigger the spinner below.
                    state.availableLocks?.let { list ->
                        AvailableLockList(list, isLockSelected, onSelectLock)
                    }
                }
            }
        )

        // Composed after the Scaffold inside the theme, so the spinner draws over the whole page.
        // For example, the state starts with availableLocks null and the spinner shows; once the
        // list arrives it disappears.
        if (state.availableLocks == null) {
            ProgressSpinnerModalDefaultText()
        }

        // Visibility comes from the state. Cancelling sends false to the view model to hide the
        // dialog, and confirming calls the caller's quit.
        if (state.isShowQuitConfirmation) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitDeviceSetupBeforeRegistration,
                onQuit = { onQuit() },
                onCancel = { onQuitConfirmation(false) },
            )
        }

        // Read once so that every comparison and branch below sees the same error value within
        // this composition.
        val error = state.error

        // The error screen is always composed and appears only while there is an error. An error
        // without content shows an empty message.
        ErrorScreen(
            title = stringResource(R.string.serialNumber_errorTitle),
            message = error?.content?.let { stringResource(id = it) } ?: "",
            isShow = error != null,
            isLoading = false,
            showBackButton = false,
            showSecondaryButton = error == NO_AVAILABLE_LOCK_ERROR ||
                error == ALL_LOCKS_CONNECTED_ERROR || error == UNKNOWN_ERROR,
            secondaryButtonText = when (error) {
                // Both lock-availability errors share one secondary label and, below, the same
                // quit action.
                NO_AVAILABLE_LOCK_ERROR,
                ALL_LOCKS_CONNECTED_ERROR -> stringResource(R.string.errorAllLocksConnected_primaryButtonText)
                // An unknown error gets its own secondary label, and its action is handed to the
                // caller via onUnknownErrorAction.
                UNKNOWN_ERROR -> stringResource(R.string.actionResultFailure_secondaryButtonText)
                else -> ""
            },
            primaryButtonText = stringResource(R.string.default_quitSetupButtonText),
            onPrimaryButtonClick = { onQuitConfirmation(true) },
            onSecondaryButtonClick = when (error) {
                // The secondary button is shown exactly for these three errors. The else branch,
                // with doNothing0 and an empty label, is therefore only reached while that button
                // is hidden, for example when error is null.
                NO_AVAILABLE_LOCK_ERROR,
                ALL_LOCKS_CONNECTED_ERROR -> onQuit
                UNKNOWN_ERROR -> onUnknownErrorAction
                else -> doNothing0
            },
            onTertiaryButton = onGetHelp
        )
    }
}
