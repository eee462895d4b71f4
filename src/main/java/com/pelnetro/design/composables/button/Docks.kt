package com.pelnetro.design.composables.button

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pelnetro.design.theme.MainTheme

/**
 * The bottom bar of a screen that holds its buttons, stacked, full width, on the primary background unless given another.
 */
@Composable
private fun Dock(
    modifier: Modifier,
    containerColor: Color = MainTheme.colors.backgroundPrimary,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor)
            .padding(MainTheme.dimens.spacing16),
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing8),
        content = content,
    )
}

/**
 * A dock with one button. The slot has several names across the screens; whichever is given is shown.
 * The colour behind it is [containerColor] or, under its other name, [backgroundColor].
 */
@Composable
fun PelneTroButtonDock(
    modifier: Modifier = Modifier,
    singleButton: (@Composable () -> Unit)? = null,
    primaryButtonContent: (@Composable () -> Unit)? = null,
    primaryButton: (@Composable () -> Unit)? = null,
    button: (@Composable () -> Unit)? = null,
    buttonContent: (@Composable () -> Unit)? = null,
    containerColor: Color = MainTheme.colors.backgroundPrimary,
    backgroundColor: Color = containerColor,
    content: (@Composable () -> Unit)? = null,
) {
    Dock(modifier, backgroundColor) {
        (content ?: singleButton ?: primaryButtonContent ?: primaryButton ?: button ?: buttonContent)?.invoke()
    }
}

/**
 * A dock with a primary button above a secondary one, and an optional third below them.
 */
@Composable
fun PelneTroDoubleButtonDock(
    modifier: Modifier = Modifier,
    primaryButton: (@Composable () -> Unit)? = null,
    secondaryButton: (@Composable () -> Unit)? = null,
    tertiaryButton: (@Composable () -> Unit)? = null,
    primaryButtonContent: (@Composable () -> Unit)? = null,
    secondaryButtonContent: (@Composable () -> Unit)? = null,
    primary: (@Composable () -> Unit)? = null,
    secondary: (@Composable () -> Unit)? = null,
    firstButtonLabel: (@Composable () -> Unit)? = null,
    button1: (@Composable () -> Unit)? = null,
    primaryContent: (@Composable () -> Unit)? = null,
    secondButtonLabel: (@Composable () -> Unit)? = null,
    button2: (@Composable () -> Unit)? = null,
    secondaryContent: (@Composable () -> Unit)? = null,
) {
    Dock(modifier) {
        (primaryButton ?: primaryButtonContent ?: primary ?: firstButtonLabel ?: button1 ?: primaryContent)?.invoke()
        (secondaryButton ?: secondaryButtonContent ?: secondary ?: secondButtonLabel ?: button2 ?: secondaryContent)?.invoke()
        tertiaryButton?.invoke()
    }
}

/**
 * A dock with a primary, a secondary and an alternate (tertiary) button, each a label and its action.
 */
@Composable
fun PelneTroTripleButtonDock(
    modifier: Modifier = Modifier,
    primaryButtonLabel: String,
    onPrimaryClicked: () -> Unit,
    secondaryButtonLabel: String,
    onSecondaryClicked: () -> Unit,
    alternateLabel: String,
    onAlternateClick: () -> Unit,
) {
    Dock(modifier) {
        PelneTroPrimaryButton(text = primaryButtonLabel, onClick = onPrimaryClicked)
        PelneTroSecondaryButton(text = secondaryButtonLabel, onClick = onSecondaryClicked)
        PelneTroTertiaryButton(text = alternateLabel, onClick = onAlternateClick)
    }
}
