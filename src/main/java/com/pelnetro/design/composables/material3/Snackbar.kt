/*
 * Shows Material 3 snackbars in a styled card. PelneTroSnackBarHost passes each SnackbarData that
 * the SnackbarHostState shows to SnackbarContent. SnackbarContent lays out an optional icon, the
 * message and an optional action button in one row. The host state owns the queue and timing, and
 * this code only draws the current item and sends action taps back through performAction. After
 * each text layout, the message's line count is stored in a remembered flag through setMultiLine.
 */
package com.pelnetro.design.composables.material3

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.blue50
import com.pelnetro.design.theme.gray400

/**
 * Lower bound for the row height; the upper bound is 72dp, so one or two lines of message fit
 * between them.
 */
val MinHeight = 52.dp

@Composable
fun PelneTroSnackBarHost(
    modifier: Modifier = Modifier,
    hostState: SnackbarHostState,
    icons: Icons? = null,
    alignment: Alignment = Alignment.BottomStart
) {
    // The lambda runs for whichever snackbar the host state is showing at that moment; nothing is
    // drawn when none is pending.
    SnackbarHost(hostState = hostState, modifier = modifier) { data ->
        SnackbarContent(
            data = data,
            icons = icons,
            alignment = alignment
        )
    }
}

@Composable
fun SnackbarContent(
    data: SnackbarData,
    icons: Icons? = null,
    alignment: Alignment
) {

    // Kept with remember so the flag survives recomposition; it is rewritten from onTextLayout
    // after every layout pass.
    val multiLine = remember { mutableStateOf(false) }
    val spacing16 = MainTheme.dimens.spacing16
    // True only when the configuration reports landscape orientation; the card below picks its
    // width from it.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = alignment
    ) {
        // In landscape the card takes half the width, otherwise all of it; the outer Box places it
        // by the given alignment, so BottomStart puts a half-width card at the lower left.
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isPortrait) 0.5f else 1f)
                .padding(spacing16),
            shape = RoundedCornerShape(MainTheme.dimens.spacing4),
            colors = CardDefaults.cardColors(containerColor = gray400)
        ) {
            Row(
                modifier = Modifier
                    .heightIn(min = MinHeight, max = 72.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                icons?.let {
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(spacing16),
                        icon = it,
                        tint = MainTheme.colors.contentInversePrimary
                    )
                }

                // weight(1f) gives the message all width left after the icon and button, so long
                // text wraps to at most two lines and ends in an ellipsis instead of pushing the
                // button out of the row.
                PelneTroParagraphSmallText(
                    modifier = Modifier
                        .padding(spacing16)
                        .weight(1f),
                    text = data.visuals.message,
                    color = MainTheme.colors.contentInversePrimary,
                    textAlign = TextAlign.Start,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = {
                      setMultiLine(
                          multiLine,
                          it.lineCount > 1
                      )
                    }
                )

                // The button appears only when an action label is set; this null check is what
                // keeps the !! below from throwing.
                if (data.visuals.actionLabel != null) {
                    TextButton(
                        onClick = { data.performAction() },
                        modifier = Modifier.padding(end = MainTheme.dimens.spacing20)
                    ) {
                        Text(
                            text = data.visuals.actionLabel!!,
                            color = blue50
                        )
                    }
                }
            }
        }
    }
}

/**
 * Writes the flag through the passed state holder, so the change is seen by anything reading that
 * remembered state.
 */
fun setMultiLine(
    multiLine: MutableState<Boolean>,
    isMultiLine: Boolean
) {
    multiLine.value = isMultiLine
}
