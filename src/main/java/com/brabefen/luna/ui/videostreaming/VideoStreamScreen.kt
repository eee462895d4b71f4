/*
 * Collects the view model's UI state, the permission dialog state and the network state. Effects
 * turn their changes into calls on the view model: the stream starts when a lock arrives, a lost
 * network is reported, and authentication intents are launched with their results handed back. The
 * picture area layers loading, error, elapsed time and a hint over a TextureView that the view
 * model plays into. Menu taps set a local openMenu that MenuPopup uses to pick its content.
 * Dialogs for operation errors and the microphone permission sit on top.
 */
package com.brabefen.luna.ui.videostreaming

import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.system.authentication.AuthenticationOperation
import com.brabefen.luna.ui.PermissionDialogState
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.SpinnerCircle
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The video lock's live screen: the camera's picture with its loading, error and notice states,
 * the time the stream has run, the control menu (lock, microphone, voice changer, quick replies)
 * and the popup of the chosen control, and the dialogs for errors and the microphone permission.
 */
@Composable
fun VideoStreamScreen(
    viewModel: VideoStreamViewModel,
    statusBarColor: Int,
    permissionDialogState: MutableStateFlow<PermissionDialogState>,
    onMicPhoneClickedAfterMicPermission: () -> Unit,
    onCloseDialogClicked: () -> Unit,
    onAllowAccessClicked: () -> Unit,
    onGoToSettings: () -> Unit,
    onErrorAuthentication: (AuthenticationOperation) -> Unit,
    finishActivityCallback: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val permissionDialog by permissionDialogState.collectAsStateWithLifecycle()
    // Starts from the current connectivity, so the first composition already knows whether the
    // phone is offline.
    val isConnected by viewModel.networkConnectionListener.isConnected()
        .collectAsStateWithLifecycle(viewModel.networkConnectionListener.isCurrentlyConnected())
    // The control tapped last, kept only in the composition; it picks the popup's content but not
    // whether the popup shows.
    var openMenu by remember { mutableStateOf<MenuIndex?>(null) }
    // The authentication activity's result code goes straight back to the view model.
    val authenticationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.authenticationRequestResult(it.resultCode)
    }

    // The stream starts once the lock is loaded.
    LaunchedEffect(uiState.lock) {
        // Keyed on the lock, so the stream starts again whenever the lock value changes to a
        // non-null one, and never while it is null.
        if (uiState.lock != null) viewModel.initVideoStream()
    }
    LaunchedEffect(isConnected) {
        // Runs each time the connection flag changes; only a change to offline is reported, not a
        // reconnection.
        if (!isConnected) viewModel.networkUnavailable()
    }
    LaunchedEffect(uiState.authenticationIntent) {
        // An intent is launched once per change of the value; the same intent left in the state is
        // not launched again.
        uiState.authenticationIntent?.let { authenticationLauncher.launch(it) }
    }
    LaunchedEffect(uiState.authenticationOperation) {
        // Each new operation is passed on once, keyed the same way.
        uiState.authenticationOperation?.let(onErrorAuthentication)
    }
    LaunchedEffect(uiState.isFinishedQuickReply) {
        // The flag is reset as soon as it is seen true, so the next quick reply can set it again
        // and trigger this effect.
        if (uiState.isFinishedQuickReply) viewModel.resetIsFinishedQuickReply()
    }
    // The stream is paused when the lifecycle reaches onPause.
    DisposableEffectWithLifecycle(onPause = viewModel::pauseVideoStreaming)

    MainTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MainTheme.colors.background)
                .safeDrawingPadding(),
        ) {
            PelneTroTopBar(
                title = uiState.lock?.name ?: "",
                iconResId = Icons.ARROW_LEFT.resId,
                backgroundColor = Color(statusBarColor),
                onBackClick = finishActivityCallback,
            )
            // The box fills the width, and with height constraints matched first it takes a 9:16
            // portrait shape within the height available.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(9f / 16f, matchHeightConstraintsFirst = true)
                    .background(Color.Black),
            ) {
                // The factory runs only when the view is created, so the player is bound to one
                // TextureView rather than on each recomposition.
                AndroidView(
                    factory = { context -> TextureView(context).also(viewModel::initVideoPlayer) },
                    modifier = Modifier.fillMaxSize(),
                )
                when {
                    // Loading wins over the error view when both flags are set.
                    uiState.isShowTryLoading || uiState.isShowLoadingView ->
                        SpinnerCircle(modifier = Modifier.align(Alignment.Center))

                    uiState.isShowErrorView -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PelneTroParagraphSmallText(
                            textRes = R.string.error_playing_video,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                        PelneTroPrimaryButton(
                            modifier = Modifier.padding(top = MainTheme.dimens.spacing16),
                            text = stringResource(R.string.general_try_again),
                            onClick = viewModel::retryInitVideoStream,
                        )
                    }
                }
                // A negative time hides the counter. Example: 125 seconds shows as 02:05; minutes
                // are not wrapped into hours, so 3600 seconds shows 60:00.
                if (uiState.timeLiving >= 0) {
                    PelneTroParagraphSmallText(
                        modifier = Modifier.align(Alignment.TopEnd).padding(MainTheme.dimens.spacing16),
                        text = "%02d:%02d".format(uiState.timeLiving / 60, uiState.timeLiving % 60),
                        color = Color.White,
                    )
                }
                // The same hint text serves both the notice flag and the network hint.
                if (uiState.isShowNoticeView || uiState.networkHint) {
                    PelneTroParagraphSmallText(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(MainTheme.dimens.spacing16),
                        textRes = R.string.video_stream_network_hint,
                        color = Color.White,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(MainTheme.dimens.spacing16),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                uiState.menuItems.forEachIndexed { index, item ->
                    ControlItem(item) {
                        // Menu items are matched to MenuIndex by position, so they must be listed
                        // in MenuIndex order; an index with no entry clears openMenu.
                        openMenu = MenuIndex.entries.firstOrNull { it.index == index }
                        if (index == MenuIndex.MENU_MIC_PHONE.index) {
                            // The microphone goes through the host's permission step instead of
                            // straight to the view model.
                            onMicPhoneClickedAfterMicPermission()
                        } else {
                            viewModel.clickMenuItem(index)
                        }
                    }
                }
            }
            if (uiState.isShowMenuPopup) {
                MenuPopup(openMenu, uiState, viewModel)
            }
        }

        // A full-screen spinner over everything else while the view model marks an operation as
        // loading.
        if (uiState.isLoadingDialog) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                SpinnerCircle()
            }
        }
        // Both the button and dismissal clear the error through the view model, which removes the
        // dialog.
        uiState.operationError?.let { error ->
            PelneTroAlertDialog(
                text = stringResource(
                    when (error) {
                        ErrorType.OPERATION_ERROR -> R.string.video_stream_operation_error
                        ErrorType.MAXIMUM_DEVICE_ERROR -> R.string.video_stream_maximum_device_error
                        ErrorType.MIC_PHONE_ERROR -> R.string.video_stream_mic_phone_error
                    },
                ),
                rightButtonText = stringResource(R.string.dialog_ok),
                onRightClick = viewModel::resetOperationError,
                onDismissRequest = viewModel::resetOperationError,
            )
        }
        // Both dialogs share the permission text and the cancel path; only the right button
        // differs, allowing access or opening settings.
        when (permissionDialog) {
            PermissionDialogState.REQUEST -> PelneTroAlertDialog(
                text = stringResource(R.string.video_stream_mic_permission),
                leftButtonText = stringResource(R.string.cancel),
                rightButtonText = stringResource(R.string.dialog_ok),
                onLeftClick = onCloseDialogClicked,
                onRightClick = onAllowAccessClicked,
                onDismissRequest = onCloseDialogClicked,
            )

            PermissionDialogState.OPEN_SETTING -> PelneTroAlertDialog(
                text = stringResource(R.string.video_stream_mic_permission),
                leftButtonText = stringResource(R.string.cancel),
                rightButtonText = stringResource(R.string.open_settings),
                onLeftClick = onCloseDialogClicked,
                onRightClick = onGoToSettings,
                onDismissRequest = onCloseDialogClicked,
            )

            PermissionDialogState.NONE -> {}
        }
    }
}

@Composable
private fun ControlItem(item: VideoStreamControlItem, onClick: () -> Unit) {
    // Active controls are tinted with the accent color, and their text follows the same tint.
    val tint = if (item.mIsOn) MainTheme.colors.contentAccent else MainTheme.colors.contentPrimary
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(MainTheme.dimens.spacing8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only design-system icons are drawn; an item with just a device icon address shows its
        // text alone.
        item.mIconRes?.let { PelneTroIcon(icon = it, tint = tint) }
        // Text comes from the string resource if set, else from the device's text, else it is
        // empty.
        PelneTroParagraphSmallText(
            text = item.mName?.let { stringResource(it) } ?: item.mDisplayText ?: "",
            color = tint,
        )
    }
}

/** The popup of the chosen control: the lock, the quick replies or the voice-changer pitches. */
@Composable
private fun MenuPopup(openMenu: MenuIndex?, uiState: VideoStreamUiState, viewModel: VideoStreamViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MainTheme.colors.backgroundSecondary)
            .padding(MainTheme.dimens.spacing16),
    ) {
        // An open menu with no case here, such as the microphone or none at all, shows only the
        // close row.
        when (openMenu) {
            // The button is labeled with the name of the current lock status and stays disabled
            // while the view model marks the lock control unclickable.
            MenuIndex.MENU_UNLOCK -> PelneTroPrimaryButton(
                text = uiState.lockStatus.lockStatus.name,
                icon = Icons.PADLOCK_CLOSED,
                enabled = uiState.lockCircleClickable,
                onClick = viewModel::operateLock,
            )

            // One row per quick reply; a tap sends that reply's id.
            MenuIndex.MENU_QUICK_REPLY -> uiState.menuQuickReplyItems.forEach { message ->
                PelneTroParagraphSmallText(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setQuickReply(message.replyId) }
                        .padding(MainTheme.dimens.spacing8),
                    text = message.text,
                )
            }

            MenuIndex.MENU_VOICE_CHANGER -> uiState.menuVoiceChangerItems.forEach { pitch ->
                PelneTroParagraphSmallText(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setVoiceChangerPitch(pitch.pitch) }
                        .padding(MainTheme.dimens.spacing8),
                    text = pitch.displayText,
                    color = if (pitch.pitch == uiState.chosenVoiceChangerPitch) {
                        MainTheme.colors.contentAccent
                    } else {
                        MainTheme.colors.contentPrimary
                    },
                )
            }

            else -> {}
        }
        // Closing goes through the view model, which clears the popup flag.
        PelneTroParagraphSmallText(
            modifier = Modifier.fillMaxWidth().clickable(onClick = viewModel::resetIsShowMenuPopup)
                .padding(MainTheme.dimens.spacing8),
            textRes = R.string.close,
            textAlign = TextAlign.Center,
        )
    }
}
