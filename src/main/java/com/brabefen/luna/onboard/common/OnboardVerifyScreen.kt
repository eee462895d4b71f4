/*
 * Shows a one-time-code entry screen as a row of one-character boxes and sends its results back to
 * OnboardVerifyViewModel. OnboardVerifyScreen collects the view model's OTPUiState and passes it,
 * with the view model's actions as callbacks, to a stateless content composable. Each box edit
 * passes through onInputChanged, then goes to the optional onCodeInput hook and to
 * updateCode(index, text). The view model's reply comes back as a new stringList, and one-time
 * events in uiState drive navigation. A focus-requester list grows with stringList, and the
 * top-level focusRequestIndex is reset whenever focus returns to the first box.
 */
package com.brabefen.luna.onboard.common

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.onboard.common.vm.OTPUiState
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.onboard.dto.OnboardResendType
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainFontFamilies
import com.pelnetro.design.theme.MainTheme

/**
 * Size of each code box; every box in the row gets the same fixed width and height.
 */
private val fieldWidth: Dp = 50.dp
private val fieldHeight: Dp = 68.dp
private val borderWidth: Dp = 2.dp
private val cornerRadius: Dp = 8.dp

/**
 * Text size and line height shared by every box's TextStyle.
 */
private val fontSize = 24.sp
private val lineHeight = 22.sp
/**
 * One shape is used for both the background and the border, so the fill and the outline follow the
 * same rounded corners.
 */
private val fieldShape = RoundedCornerShape(8.dp)

// PIN input box index.
internal var focusRequestIndex = 0

/**
 * One code box, controlled entirely by the caller's textFieldValue. Edits are filtered by
 * onInputChanged before they reach onValueChange, so the caller only ever receives an empty string
 * or a single character. When an edit is dropped, the box keeps showing the caller's value. The
 * focused box gets a visible border.
 */
@Composable
fun OnboardVerifyInputField(
    modifier: Modifier,
    textFieldValue: TextFieldValue,
    keypadOptions: KeyboardOptions,
    onValueChange: (String) -> Unit
) {
    // Local focus flag, updated by onFocusChanged. The border keeps its 2.dp width in both states
    // and only turns transparent when unfocused, so the box does not change size when focus moves.
    var isFocused by remember { mutableStateOf(false) }
    val backgroundColor = MainTheme.colors.backgroundSecondary
    val borderColor = if (isFocused) MainTheme.colors.contentPrimary else Color.Transparent

    val textStyle = TextStyle(
        color = MainTheme.colors.contentPrimary,
        fontSize = fontSize,
        fontWeight = FontWeight.W400,
        fontFamily = MainFontFamilies.proximaNova,
        textAlign = TextAlign.Center,
        lineHeight = lineHeight
    )

    // The cursor brush is transparent, so no caret is drawn. The caller places the selection at
    // the end of the text.
    BasicTextField(
        value = textFieldValue,
        onValueChange = { newText -> onInputChanged(onValueChange, newText) },
        modifier = modifier
            .width(fieldWidth)
            .height(fieldHeight)
            .background(backgroundColor, fieldShape)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = fieldShape
            )
            .onFocusChanged { isFocused = it.isFocused },
        keyboardOptions = keypadOptions,
        textStyle = textStyle,
        cursorBrush = SolidColor(Color.Transparent)
    )
}

/**
 * @param viewModel is used to call some functions in the [OnboardVerifyViewModel] class
 * @param onPopupBack is called when the user confirms leaving in the quit dialog
 *
 * [onCodeInput] - Optional callback for code input
 * [onTrackingEvent] - Optional analytics tracking callback
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun OnboardVerifyScreen(
    viewModel: OnboardVerifyViewModel,
    onPopupBack: () -> Unit,
    onContinue: (String) -> Unit,
    onResetPopup: (() -> Unit)? = {},
    onCodeInput: ((String) -> Unit)? = {},
    onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)? = null,
    onAccountExists: () -> Unit = {},
    onWelcomeBack: (String) -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes made while the screen is stopped appear when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Negative banner state, remembered across recompositions and shared with the content.
    // Clicking the banner resets the incorrect-code state and hides it.
    val bannerState = rememberPelneTroBannerState(
        BannerType.NEGATIVE_BANNER,
        BannerConfig.defaults(
            backgroundColor = MainTheme.colors.backgroundPrimary
        )
    )

    // The two extra resend channels both go through resendSMS with a resend type. The quit-dialog
    // result is wrapped so the dialog is always dismissed before any navigation back.
    OnboardVerifyScreenContent(
        uiState = uiState,
        bannerState = bannerState,
        onShowQuitDialog = viewModel::showQuitDialog,
        onUpdateCode = viewModel::updateCode,
        onResetFrequentOperation = viewModel::resetFrequentOperation,
        onDoValidation = viewModel::doValidation,
        onResendSms = viewModel::resendSMS,
        onDismissErrorAlert = viewModel::onDismissErrorAlert,
        onQuitResult = { shouldExit -> handleQuitDialogResult(viewModel, onPopupBack, shouldExit) },
        onResetIncorrectVerifyCode = viewModel::resetIncorrectVerifyCode,
        onContinue = onContinue,
        onResetPopup = onResetPopup,
        onResendWhatsApp = { resendWhatsApp(viewModel) },
        onResendVoiceCall = { resendVoiceCall(viewModel) },
        onInputChanged = onCodeInput,
        onTrackingEvent = onTrackingEvent
    )
    // A checked code hands its step token on, once per check: on to the next step, or to the
    // sign-in of the account that holds the number, or to the account that already exists.
    LaunchedEffect(uiState.oneTimeEvent) {
        // The effect is keyed on the event value, so it runs again only when a different event
        // value arrives. An event equal to the previous one does not fire a second navigation.
        when (val event = uiState.oneTimeEvent) {
            is OnboardVerifyViewModel.OneTimeEvent.PhoneVerified -> onContinue(event.stepToken)
            is OnboardVerifyViewModel.OneTimeEvent.NavigateWelcomeBack -> onWelcomeBack(event.stepToken)
            // NavigateAccountExists carries no token and is matched by equality rather than by
            // type.
            OnboardVerifyViewModel.OneTimeEvent.NavigateAccountExists -> onAccountExists()
            // A null event means there is nothing to navigate to.
            null -> Unit
        }
    }
}

/** The same screen, as the sign-up graph names its view model. */
@Composable
fun OnboardVerifyScreen(onboardVerifyViewModel: OnboardVerifyViewModel, onPopupBack: () -> Unit, onContinue: (String) -> Unit) =
    OnboardVerifyScreen(viewModel = onboardVerifyViewModel, onPopupBack = onPopupBack, onContinue = onContinue)

/**
 * Stateless body of the screen: it reads only uiState and bannerState, and sends every user action
 * out through the given callbacks.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
private fun OnboardVerifyScreenContent(
    uiState: OTPUiState,
    bannerState: BannerState,
    onShowQuitDialog: () -> Unit,
    onUpdateCode: (Int, String) -> Unit,
    onResetFrequentOperation: () -> Unit,
    onDoValidation: () -> Unit,
    onResendSms: () -> Unit,
    onDismissErrorAlert: () -> Unit,
    onQuitResult: (Boolean) -> Unit,
    onResetIncorrectVerifyCode: () -> Unit,
    onContinue: (String) -> Unit,
    onResetPopup: (() -> Unit)?,
    onResendWhatsApp: () -> Unit,
    onResendVoiceCall: () -> Unit,
    onInputChanged: ((String) -> Unit)?,
    onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)? = null
) {
    // Focus requesters indexed like stringList: requester i belongs to box i. The list survives
    // recomposition, renderContent adds entries as new indices appear, and entries are never
    // removed.
    val focusRequesters = remember {
        mutableListOf<FocusRequester>()
    }
    val softKeyboard = LocalSoftwareKeyboardController.current

    // The lambda is remembered per tracking callback so its identity stays stable across
    // recompositions. It is passed as the onResume action.
    val actualPageExposure = remember(onTrackingEvent) {
        { onPageExposure(onTrackingEvent) }
    }
    DisposableEffectWithLifecycle(onResume = actualPageExposure)

    // Rebuilt whenever uiState or bannerState changes, so the system back handler always checks
    // current flags. onBackPressed does nothing while the banner, the frequent-operation state or
    // the common error alert is showing.
    val actualBackClick = remember(onTrackingEvent, bannerState, uiState, onShowQuitDialog) {
        { onBackPressed(bannerState, uiState, onTrackingEvent, onShowQuitDialog) }
    }
    BackHandler(onBack = actualBackClick)

    Surface {
        PelneTroBannerScaffold(
            modifier = Modifier.safeDrawingPadding(),
            bannerState = bannerState,
            showBanner = true,
            onBannerClick = { _ -> handleNegativeClick(onResetIncorrectVerifyCode, bannerState) },
            topBar = { BackTopBarIcon(onTrackingEvent, onShowQuitDialog) }
        ) { paddingValues ->
            renderContent(
                paddingValues = paddingValues,
                uiState = uiState,
                bannerState = bannerState,
                onContinue = onContinue,
                onCodeInput = onInputChanged,
                onResetPopup = onResetPopup,
                onResetFrequentOperation = onResetFrequentOperation,
                onDismissErrorAlert = onDismissErrorAlert,
                onQuitResult = onQuitResult,
                onTrackingEvent = onTrackingEvent,
                onResendSms = onResendSms,
                focusRequesters = focusRequesters,
                onUpdateCode = onUpdateCode,
                softKeyboard = softKeyboard,
                onDoValidation = onDoValidation,
                onResendWhatsApp = onResendWhatsApp,
                onResendVoiceCall = onResendVoiceCall
            )
        }
    }

    // Move the focus to the first box once the code has been cleared.
    LaunchedEffect(uiState.stringList) {
        // Runs whenever stringList changes. When its first entry is empty, box 0 takes focus and
        // focusRequestIndex goes back to 0. For example, a cleared list ["", "", "", ""] puts
        // focus on the first box. An empty list, or an empty requester list, skips the request, so
        // an index out of range cannot occur.
        if (uiState.stringList.isNotEmpty()) {
            val firstItem = uiState.stringList[0]
            if (firstItem.isEmpty()) {
                if (focusRequesters.isNotEmpty()) {
                    focusRequesters[0].requestFocus()
                    focusRequestIndex = 0
                }
            }
        }
    }
}

/**
 * With no tracking callback, no exposure event is sent.
 */
private fun onPageExposure(onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?) {
    onTrackingEvent?.invoke(RegistrationTrackingEventTrigger.PageExposure)
}

/**
 * Back press from the system: it is tracked and opens the quit dialog only when no banner,
 * frequent-operation state or common error alert is up. Otherwise the press is consumed and
 * nothing happens.
 */
private fun onBackPressed(
    bannerState: BannerState,
    uiState: OTPUiState,
    onTrackingEventLocal: ((RegistrationTrackingEventTrigger) -> Unit)?,
    onShowQuitDialogLocal: () -> Unit
) {
    if (!bannerState.isShowing && !uiState.isShowFrequentOperation && !uiState.showCommonErrorAlert) {
        onTrackingEventLocal?.invoke(RegistrationTrackingEventTrigger.ButtonClick(ButtonName.BACK))
        onShowQuitDialogLocal()
    }
}

/**
 * The incorrect-code state is reset first, then the banner is hidden.
 */
private fun handleNegativeClick(onResetIncorrectVerifyCode: () -> Unit, bannerState: BannerState) {
    onResetIncorrectVerifyCode()
    bannerState.hide()
}

/**
 * The top-bar back icon does not use the gating in onBackPressed: it always tracks the click and
 * opens the quit dialog.
 */
@Composable
private fun BackTopBarIcon(
    onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    onShowQuitDialog: () -> Unit
) {
    IconButton(onClick = {
        onTrackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(ButtonName.BACK))
        onShowQuitDialog()
    }) {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
    }
}

/**
 * Lays out one OnboardVerifyInputField per entry of stringList, inside the scaffold's padding.
 */
@Composable
private fun renderContent(
    paddingValues: PaddingValues,
    uiState: OTPUiState,
    bannerState: BannerState,
    onContinue: (String) -> Unit,
    onCodeInput: ((String) -> Unit)?,
    onResetPopup: (() -> Unit)?,
    onResetFrequentOperation: () -> Unit,
    onDismissErrorAlert: () -> Unit,
    onQuitResult: (Boolean) -> Unit,
    onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    onResendSms: () -> Unit,
    focusRequesters: MutableList<FocusRequester>,
    onUpdateCode: (Int, String) -> Unit,
    softKeyboard: SoftwareKeyboardController?,
    onDoValidation: () -> Unit,
    onResendWhatsApp: () -> Unit,
    onResendVoiceCall: () -> Unit
) {
    Row(modifier = Modifier.padding(paddingValues)) {
        uiState.stringList.forEachIndexed { index, code ->
            if (focusRequesters.size <= index) {
                focusRequesters.add(FocusRequester())
            }
            OnboardVerifyInputField(
                modifier = Modifier.focusRequester(focusRequesters[index]),
                textFieldValue = TextFieldValue(code, TextRange(code.length)),
                keypadOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                onValueChange = { newCode ->
                    onCodeInput?.invoke(newCode)
                    onUpdateCode(index, newCode)
                }
            )
        }
    }
}

/**
 * The quit dialog is always dismissed. The screen is left only when the user chose to exit.
 */
private fun handleQuitDialogResult(
    model: OnboardVerifyViewModel,
    onPopupBack: () -> Unit,
    shouldExit: Boolean
) {
    model.dismissQuitDialog()
    if (shouldExit) {
        onPopupBack()
    }
}

/**
 * Same resend path as SMS, with the WhatsApp channel selected.
 */
private fun resendWhatsApp(model: OnboardVerifyViewModel) {
    model.resendSMS(OnboardResendType.WHATS_APP)
}

/**
 * Same resend path as SMS, with the voice-call channel selected.
 */
private fun resendVoiceCall(model: OnboardVerifyViewModel) {
    model.resendSMS(OnboardResendType.VOICE_CALL)
}

// Each box holds a single character; longer input is ignored.
private fun onInputChanged(onValueChange: (String) -> Unit, value: TextFieldValue) {
    // Length 0 passes, so deletion reaches the caller as "". Typing a second digit into a box
    // holding "4" produces "45", length 2, which is dropped, so the box still shows "4".
    if (value.text.length > 1) return
    onValueChange(value.text)
}
