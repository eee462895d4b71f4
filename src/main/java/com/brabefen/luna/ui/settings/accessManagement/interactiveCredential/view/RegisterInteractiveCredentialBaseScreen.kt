/*
 * Compose pages for teaching the lock a palm or face. The two
 * RegisterInteractiveCredentialBaseScreen overloads serve the prepare/guide pages and the
 * registering page. Both pass their choices to InteractiveCredentialPage, which draws the top bar,
 * an optional picture, the text and one primary button. The top bar title always comes from
 * getPrepareResData, so it stays the same on every page of one credential type.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getPrepareResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons

/**
 * A page of the prepare and guide steps: the type's picture ([id] when given), the [instruction] and a next button
 * ([consentAndConfirm]). Back (arrow or system) runs [backOnClick]; a finishing page ([isFinish]) also has a close mark
 * ([onClick]), which asks in a dialog shown while [isDialogVisible] and [isVisible] hold.
 */
@Composable
fun RegisterInteractiveCredentialBaseScreen(
    isDialogVisible: Boolean,
    backOnClick: () -> Unit,
    isFinish: Boolean,
    instruction: String,
    id: Int? = null,
    onClick: () -> Unit = {},
    isVisible: Boolean,
    okOnClick: () -> Unit = {},
    cancelOnClick: () -> Unit = {},
    consentAndConfirm: () -> Unit,
    model: RegisterInteractiveCredentialViewModel,
    credentialType: CredentialType,
) {
    // The dialog appears only when both flags are true. Cancel and a dismiss request both run
    // cancelOnClick, so the page stays; only the leave button runs okOnClick.
    if (isDialogVisible && isVisible) {
        PelneTroAlertDialog(
            text = stringResource(R.string.interactive_credential_leave),
            rightButtonText = stringResource(R.string.generic_leave),
            leftButtonText = stringResource(R.string.generic_cancel),
            onRightClick = okOnClick,
            onLeftClick = cancelOnClick,
            onDismissRequest = cancelOnClick,
        )
    }
    // A null id falls back to the type's prepare picture. onClose is passed only when isFinish is
    // true, which is the only case where the close mark shows.
    InteractiveCredentialPage(
        credentialType = credentialType,
        image = id ?: getPrepareResData(credentialType).image,
        text = instruction,
        onBack = backOnClick,
        onClose = if (isFinish) onClick else null,
        buttonText = stringResource(R.string.next),
        buttonEnabled = true,
        onButton = consentAndConfirm,
    )
}

/**
 * The registering page: [contentMsg] and a start button that has the lock learn the credential; it stays disabled
 * while [isRegistering]. Back runs [dismissRegistering]; leaving the page runs [stopRegistering].
 */
@Composable
fun RegisterInteractiveCredentialBaseScreen(
    hideLogo: Boolean,
    isRegistering: Boolean,
    contentMsg: String,
    startRegistering: () -> Unit,
    stopRegistering: () -> Unit,
    dismissRegistering: () -> Unit,
    viewModel: RegisterInteractiveCredentialViewModel,
    credentialType: CredentialType,
) {
    // Keyed on Unit, the effect is set up once when the page enters composition. Its onDispose
    // runs stopRegistering whenever the page leaves composition, whether through back, the
    // complete page or the error page.
    DisposableEffect(Unit) { onDispose { stopRegistering() } }
    // With hideLogo the picture is dropped, not replaced. While isRegistering is true the button
    // is disabled and shows loading. A tap runs the caller's startRegistering first and then the
    // view model's, which returns early when no lock link is open or a registration job is still
    // active.
    InteractiveCredentialPage(
        credentialType = credentialType,
        image = if (hideLogo) null else getPrepareResData(credentialType).image,
        text = contentMsg,
        onBack = dismissRegistering,
        onClose = null,
        buttonText = stringResource(R.string.interactive_credential_start),
        buttonEnabled = !isRegistering,
        isLoading = isRegistering,
        onButton = {
            startRegistering()
            viewModel.startRegistering()
        },
    )
}

/** The frame every page of the registration shares: top bar with the type's title, picture, text, one button. */
@Composable
internal fun InteractiveCredentialPage(
    credentialType: CredentialType,
    image: Int?,
    text: String,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
    buttonText: String,
    buttonEnabled: Boolean,
    isLoading: Boolean = false,
    onButton: () -> Unit,
) {
    // The back handler is installed only when onBack is given. With null, as on the complete page,
    // this page takes no system back and the top bar shows no arrow.
    if (onBack != null) BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null icon hides that icon, and the no-op lambdas only fill the callbacks the top bar
        // requires.
        PelneTroTopBar(
            title = stringResource(getPrepareResData(credentialType).titleMsg),
            navIcon = if (onBack != null) Icons.ARROW_LEFT.resId else null,
            onNavClick = onBack ?: {},
            trailingIcon = if (onClose != null) Icons.XMARK.resId else null,
            onTrailingClick = onClose ?: {},
        )
        if (image != null) {
            // The picture has a null content description, and it is drawn at 96dp with 24dp of
            // padding around it.
            Image(painter = painterResource(image), contentDescription = null, modifier = Modifier.padding(24.dp).size(96.dp))
        }
        PelneTroParagraphMediumText(modifier = Modifier.padding(16.dp), text = text)
        PelneTroPrimaryButton(
            modifier = Modifier.padding(16.dp),
            text = buttonText,
            enabled = buttonEnabled,
            isLoading = isLoading,
            onClick = onButton,
        )
    }
}
