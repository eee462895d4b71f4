package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.entrycode.CeresCompletePageEvents
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * Success page for entry-code setup; the close icon and the content share one dismiss flag, so
 * either can end the page.
 */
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
    // Remembered so the flag survives recomposition; without remember it would reset to false on
    // every redraw. Only the close icon sets it here.
    val dismissState: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Starts false and is only passed down; this screen never reads or sets it.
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
    // Logged before the flag flips, so every close-icon tap is recorded. A repeat tap sets true
    // again, which triggers no recomposition.
    DeviceSetupAnalytic.log(CeresCompletePageEvents.CompleteQuitClick)
    state.value = true
}
