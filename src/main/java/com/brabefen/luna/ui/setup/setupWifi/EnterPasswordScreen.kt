/*
 * Collects a Wi-Fi password for the network named by ssid and hands it to the caller through
 * onContinueClicked, passing an empty string when the user continues without one. The typed text
 * lives in saveable state that feeds both the input field and the enabled flag of the continue
 * button. Each exit path (back, quit, continue, continue without password) first clears focus,
 * then runs the caller's callback, then logs an analytics event only if eventSet supplies one.
 * TrackPage wraps the whole scaffold so page view and exit events come from the same optional
 * event set.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * When eventSet is null the screen still works, but nothing is logged and TrackPage receives null
 * for both events.
 */
@Composable
fun EnterPasswordScreen(
    ssid: String,
    onBackClicked: () -> Unit,
    onQuitClicked: () -> Unit,
    onContinueClicked: (String) -> Unit,
    eventSet: EnterPasswordTrackingEvent? = null
) {
    // Used for string lookups outside stringResource, in the click handlers and for the page view
    // title.
    val context = LocalContext.current
    // Each button handler clears focus through this manager, so the password field loses focus
    // before the caller's callback runs.
    val focusScope = LocalFocusManager.current
    // Created once per composition; it is attached to the password field and used by the launched
    // effect to focus it.
    val focusRequester = remember { FocusRequester() }
    // rememberSaveable keeps the typed password across recreation such as rotation. The
    // destructured setter goes straight to the field as onValueChange, and an empty value disables
    // the continue button.
    val (password, setPassword) = rememberSaveable {
        mutableStateOf("")
    }

    // The page view event receives the input title with its placeholder filled with ssid by
    // String.format; with eventSet null, both arguments passed here are null.
    TrackPage(
        eventSet?.pageViewEvent?.invoke(
            String.format(context.getString(R.string.wifi_setup_password_input_title), ssid)
        ),
        eventSet?.let {
            // Keying remember on the event set keeps one exit lambda across recompositions and
            // builds a new one only when a different event set arrives; the lambda forwards the
            // tracked duration to pageExitEvent.
            remember(it) { { duration: Double -> it.pageExitEvent.invoke(duration) } }
        },
    ) {
        // imePadding shrinks the scaffold by the keyboard's height, so the bottom button dock
        // stays above the keyboard.
        Scaffold(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = {
                val backEvent = eventSet?.backClickEvent
                val onBackClick = {
                    focusScope.clearFocus()
                    onBackClicked()
                    if (backEvent != null) {
                        // If eventSet or its backClickEvent is null, the click still calls
                        // onBackClicked but logs nothing.
                        DeviceSetupAnalytic.log(backEvent)
                    }
                }
                PelneTroTopBar(
                    title = stringResource(id = R.string.wifi_setup_password_title),
                    titleIcon = Icons.ARROW_LEFT.resId,
                    onTitleIconClicked = onBackClick,
                    endIcon = Icons.XMARK.resId,
                    onEndIconClicked = {
                        focusScope.clearFocus()
                        onQuitClicked()
                        if (eventSet != null) {
                            // The quit event is read from eventSet when the click happens and is
                            // logged whenever an event set exists.
                            DeviceSetupAnalytic.log(eventSet.quitClickEvent)
                        }
                    }
                )
            },
            bottomBar = {
                val clickEvent = eventSet?.continueClickEvent
                PelneTroDoubleButtonDock(
                    primaryButton = {
                        val continueLabel = stringResource(id = R.string.wifi_setup_continue_with_password_button)
                        PelneTroPrimaryButton(
                            label = continueLabel,
                            enabled = password.isNotEmpty(),
                            onClick = {
                                focusScope.clearFocus()
                                onContinueClicked(password)
                                if (clickEvent != null) {
                                    // The logged label comes from the same resource id as
                                    // continueLabel, so it matches the button text. The password
                                    // passed above is never empty, because the button is disabled
                                    // while it is.
                                    DeviceSetupAnalytic.log(
                                        clickEvent.invoke(context.getString(R.string.wifi_setup_continue_with_password_button))
                                    )
                                }
                            }
                        )
                    },
                    secondaryButton = {
                        val withoutPasswordClickEvent = eventSet?.withoutPasswordClickEvent
                        val withoutPasswordLabel = stringResource(id = R.string.wifi_setup_continue_without_password_button)
                        PelneTroTertiaryButton(
                            label = withoutPasswordLabel,
                            onClick = {
                                focusScope.clearFocus()
                                onContinueClicked("")
                                if (withoutPasswordClickEvent != null) {
                                    // The empty string sent above is how the caller tells a join
                                    // without a password from one with a typed password, since the
                                    // primary button cannot send an empty value.
                                    DeviceSetupAnalytic.log(
                                        withoutPasswordClickEvent.invoke(context.getString(R.string.wifi_setup_continue_without_password_button))
                                    )
                                }
                            }
                        )
                    }
                )
            },
            content = { standardPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(standardPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Shows the same title resource as the page view event, here formatted with
                    // ssid through stringResource.
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = MainTheme.dimens.spacing16,
                                top = MainTheme.dimens.spacing28,
                                end = MainTheme.dimens.spacing16
                            ),
                        text = stringResource(id = R.string.wifi_setup_password_input_title, ssid)
                    )
                    // Autocorrect is off and the keyboard type is Password; each edit goes through
                    // setPassword and recomposes the field with the new value.
                    PelneTroPasswordInputField(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing16,
                                top = MainTheme.dimens.spacing28,
                                end = MainTheme.dimens.spacing16
                            )
                            .focusRequester(focusRequester),
                        value = password,
                        onValueChange = setPassword,
                        selection = CursorSelection.END,
                        label = stringResource(id = R.string.wifi_setup_password_input_field_place_holder),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password
                        )
                    )
                    // Request focus on the password field once the screen is first composed
                    LaunchedEffect(key1 = Unit) {
                        // Keyed on Unit, so it does not restart on recomposition; it runs after
                        // the composition that attached focusRequester to the field, which
                        // requestFocus needs.
                        focusRequester.requestFocus()
                    }
                }
            }
        )
    }
}
