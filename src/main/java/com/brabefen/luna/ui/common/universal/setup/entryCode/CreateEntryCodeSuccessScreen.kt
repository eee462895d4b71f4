/*
 * Two Compose overloads render the screen shown after an entry code is created. The first builds a
 * scaffold whose top bar close icon goes through onQuitClick, which logs a quit event and sets a
 * remembered dismiss flag. That flag and a separate confirm flag are handed to SuccessContent
 * together with the texts and callbacks, so both composables share the same state objects. The
 * second wraps a themed ConstraintLayout in TrackPage, passing a page view event named from a
 * string resource plus the duration factory. It stacks the title, entry code and serial number
 * texts above a bottom column holding the continue and help buttons.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.entrycode.CeresCompletePageEvents
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CreateEntryCodeSuccessScreen(
    titleResId: Int,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    buttonText: String,
    onBackClick: () -> Unit,
    bodyText: String,
    subtitle: String,
    iconResId: Int
) {
    // remember keeps the same MutableState across recompositions, so the true written by
    // onQuitClick persists and SuccessContent reads it as shouldDismiss.
    val dismissState: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Starts false, and only SuccessContent receives this state, so any change to it happens
    // there.
    val confirmState: MutableState<Boolean> = remember { mutableStateOf(false) }
    Surface {
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = stringResource(titleResId),
                    icon = Icons.XMARK.resId,
                    onIconClick = { onQuitClick(dismissState) }
                )
            },
            content = {
                SuccessContent(
                    paddingValues = it,
                    buttonText = buttonText,
                    onPrimaryClick = onPrimaryClick,
                    bodyText = bodyText,
                    iconResId = iconResId,
                    subtitle = subtitle,
                    confirmState = confirmState,
                    onSecondaryClick = onSecondaryClick,
                    onBackClick = onBackClick,
                    shouldDismiss = dismissState
                )
            }
        )
    }
}

// Logs the quit click and raises the dismiss flag.
private fun onQuitClick(state: MutableState<Boolean>) {
    DeviceSetupAnalytic.log(CeresCompletePageEvents.CompleteQuitClick)
    // Writing the value notifies Compose, so composables that read this state recompose and see
    // true.
    state.value = true
}

@Composable
fun CreateEntryCodeSuccessScreen(
    deviceSerialNumber: String,
    @StringRes titleText: Int,
    @StringRes pageNameRes: Int,
    productImageUrl: String,
    entryCode: String,
    skipLastScreen: Boolean,
    onSkipLastScreen: () -> Unit,
    onContinue: () -> Unit,
    onGetHelp: () -> Unit
) {
    var goToNext by remember { mutableStateOf(false) }
    var dontShowAgain by remember { mutableStateOf(skipLastScreen) }

    // The context turns pageNameRes into a plain string because the page view event takes the page
    // name as text, not as a resource id.
    val localContext = LocalContext.current
    // TrackPage receives the view event and the constructor reference for CompletePageDuration,
    // and the themed UI is passed as its trailing content lambda.
    TrackPage(
        CeresCompletePageEvents.CompletePageView(localContext.getString(pageNameRes)),
        CompletePageDurationFactory.instance
    ) {
        MainTheme {
            // The fully qualified material3 Surface avoids a clash with the material Surface
            // imported for the first overload.
            androidx.compose.material3.Surface(
                color = MainTheme.colors.background
            ) {
                ConstraintLayout(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    // Four references, one per constrained child: the title is pinned to the
                    // parent top, the code and serial texts sit below it in turn, and the button
                    // column is pinned to the parent bottom.
                    val (title, code, serial, buttons) = createRefs()

                    Text(
                        stringResource(titleText),
                        modifier = Modifier.constrainAs(title, ConstrainTopToParentTop)
                    )
                    Text(
                        entryCode,
                        modifier = Modifier.constrainAs(code, TopBelowReference(title))
                    )
                    Text(
                        deviceSerialNumber,
                        modifier = Modifier.constrainAs(serial, TopBelowReferenceAlt(code))
                    )

                    // fillMaxWidth with centered alignment keeps both buttons centered across the
                    // padded width.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .constrainAs(buttons, BottomToParentBottom),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each helper is built with its callback and its content() is called here,
                        // continue first so it sits above help.
                        ContinueButtonContent(onContinue).content()
                        HelpButtonContent(onGetHelp).content()
                    }
                }
            }
        }
    }
}
