/*
 * Shows a Wi-Fi password form whose only local state is the typed password; loading state, message
 * and every navigation action come from the caller. The password leaves this screen only through
 * onConnect, when the primary button is tapped. isLoading controls the whole screen at once: it
 * stops the back handler, disables the field and both buttons, and adds a spinner under the
 * content. The parent decides when loading ends and what message to show, so this screen never
 * changes those values itself.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Asks for the password of the Wi-Fi network [wifiName] and hands it to [onConnect]. While [isLoading] the field
 * and the button are disabled and a spinner shows. With [passwordNotRequired] (the device is already online) an
 * empty password may be sent. [onChangeNetwork] and [onClose], when given, add a "choose another network" action
 * and a close icon.
 */
@Composable
fun InputWiFiPasswordScreen(
    wifiName: String,
    title: String = stringResource(R.string.setup_enter_password_wifi),
    message: String? = null,
    isLoading: Boolean = false,
    passwordNotRequired: Boolean = false,
    isPasswordVisible: Boolean = false,
    onConnect: (String) -> Unit,
    onBack: () -> Unit = {},
    onChangeNetwork: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the typed text across recreation such as rotation, and tapping
    // connect does not clear it, so a failed attempt can be retried without retyping.
    var password by rememberSaveable { mutableStateOf("") }
    // While disabled, this handler does not consume the back press, so the press goes to any other
    // registered handler or to the default behaviour; the top bar's arrow still calls onBack.
    BackHandler(enabled = !isLoading, onBack = onBack)
    MainTheme {
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = title,
                    navIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = onBack,
                    trailingIcon = onClose?.let { Icons.XMARK.resId },
                    onTrailingClick = { onClose?.invoke() }
                )
            },
            bottomBar = {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                    // Enabled only when not loading and either a password is typed or none is
                    // needed; for example, an empty field with passwordNotRequired false gives
                    // false, and typing "a" gives true.
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.connect),
                        enabled = !isLoading && (passwordNotRequired || password.isNotEmpty()),
                        onClick = { onConnect(password) }
                    )
                    // Added only when a callback is given; the callback itself becomes the click
                    // handler.
                    onChangeNetwork?.let {
                        PelneTroTertiaryButton(text = stringResource(R.string.setup_on_another_network), enabled = !isLoading, onClick = it)
                    }
                }
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp)) {
                PelneTroParagraphMediumText(text = wifiName)
                // isPasswordVisible only chooses the keyboard type given here: Text when true,
                // Password otherwise.
                PelneTroPasswordInputField(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    value = password,
                    onValueChange = { password = it },
                    enabled = !isLoading,
                    label = stringResource(R.string.setup_enter_password_wifi),
                    options = KeyboardOptions(keyboardType = if (isPasswordVisible) KeyboardType.Text else KeyboardType.Password)
                )
                // A null or empty message adds nothing, so no blank paragraph takes up space.
                message?.takeIf { it.isNotEmpty() }?.let { PelneTroParagraphMediumText(text = it) }
                if (isLoading) CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
            }
        }
    }
}
