package com.pelnetro.design.composables

import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/** An alert with a title slot and one button slot: the button runs [onPrimary], leaving the dialog runs [onDismiss]. */
@Composable
fun ShcAdaptiveAlertDialog(
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    primaryButton: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        confirmButton = { TextButton(onClick = onPrimary) { primaryButton() } }
    )
}
