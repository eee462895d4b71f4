/*
 * Lays out a checkbox beside a styled privacy message, with both pinned to the top of the row. The
 * row keeps no state: the caller passes in the check state and gets a callback with it on each
 * tap, so nothing changes on screen until the caller supplies a new state. The preview renders the
 * unchecked case with plain text.
 */
package com.brabefen.luna.onboard.common.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.material.Text
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.Checkbox
import com.pelnetro.design.composables.PelneTroHorizontalSpacer12
import com.pelnetro.design.theme.FontStyles
import com.pelnetro.design.theme.MainTheme

/**
 * The empty default handler lets the row be shown as read-only, since taps then change nothing.
 */
@Composable
fun PrivacyMessageRow(privacyCheckState: CheckboxState, privacyMessage: AnnotatedString, onCheckStateChange: (CheckboxState) -> Unit = {}) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 2dp top padding lowers the box against the top-aligned text; because it comes before
        // size, the box keeps its full spacing24 size plus that offset.
        Checkbox(
            checkboxState = privacyCheckState,
            // The callers toggle the state they are handed, so they get the shown one (the box hands on the next).
            onCheckStateChange = { onCheckStateChange(privacyCheckState) },
            modifier = Modifier
                .padding(top = 2.dp)
                .size(MainTheme.dimens.spacing24))
        PelneTroHorizontalSpacer12()
        // Normal weight overrides only the base style, so spans inside the AnnotatedString can
        // still set their own weight.
        Text(
            text = privacyMessage,
            style = FontStyles.paragraphSmall.copy(fontWeight = FontWeight.Normal),
        )
    }
}

@Preview
@Composable
fun PrivacyMessageRowPreview() {
    PrivacyMessageRow(CheckboxState.UNCHECKED, AnnotatedString("privacy Message"))
}
