package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.alerts.PelneTroAlert

/** An alert whose two buttons stand one above the other, the first in the primary style. */
@Composable
fun AlertDialogTwoButtonsVertical(
    title: String,
    text: String,
    buttonOneText: String,
    buttonTwoText: String,
    onFirstButtonClicked: () -> Unit,
    onSecondButtonClicked: () -> Unit,
    onDismissRequest: () -> Unit,
) = PelneTroAlert(
    title = title,
    text = text,
    horizontalButtons = false,
    primaryText = buttonOneText,
    onPrimaryClick = onFirstButtonClicked,
    secondaryText = buttonTwoText,
    onSecondaryClick = onSecondButtonClicked,
    onDismiss = onDismissRequest,
)
