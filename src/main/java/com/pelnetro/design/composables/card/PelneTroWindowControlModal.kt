/*
 * Draws the window control card: a header with the title and a close mark, then a body chosen by
 * the current WindowControlState. Default and Information share the private Operations body, which
 * lists the operations as radio items under the state's icon and title, followed by a Stop button.
 * No selection is stored here. A tap copies the incoming state with the new selectedIndex and
 * hands it to onStateChange, so the highlight moves only once the caller passes that state back
 * in.
 */
package com.pelnetro.design.composables.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.R
import com.pelnetro.design.composables.BaseIcon
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerSmall
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The window control panel: its title with a close mark, then by [state] a spinner, the out-of-reach notice,
 * or the current state's icon and title over the operations, one of them selected; an information state adds
 * its note in its colour. Choosing an operation reports the state with that selection and its position; Stop
 * stops the windows.
 */
@Composable
fun PelneTroWindowControlModal(
    modifier: Modifier = Modifier,
    title: String,
    state: WindowControlState,
    enabled: Boolean = true,
    onStateChange: (WindowControlState, Int) -> Unit = { _, _ -> },
    onClose: () -> Unit = {},
    onStop: () -> Unit = {},
) {
    // Padding applied before the card's own drawing leaves a spacing16 margin outside the card.
    Card(
        modifier = modifier.fillMaxWidth().padding(MainTheme.dimens.spacing16),
        shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        colors = CardDefaults.cardColors(containerColor = MainTheme.colors.backgroundPrimary),
    ) {
        // Centring the column is what lines up the icon, headers and paragraphs of every state
        // body.
        Column(modifier = Modifier.padding(MainTheme.dimens.spacing16), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take all the width left over, pushing the close mark
                // to the right edge.
                PelneTroHeaderSmallText(modifier = Modifier.weight(1f), text = title)
                // The close mark itself is the tap target, sized at spacing24.
                BaseIcon(
                    modifier = Modifier.size(MainTheme.dimens.spacing24).clickable(onClick = onClose),
                    icon = Icons.XMARK,
                    tint = MainTheme.colors.contentPrimary,
                )
            }
            // Each of the five subclasses of WindowControlState has a branch here.
            when (state) {
                // Both objects show the same spinner, with no operations and no Stop button.
                WindowControlState.Initialization, WindowControlState.Loading -> PelneTroProgressSpinnerSmall(text = "")
                is WindowControlState.NoConnection -> {
                    // Out of reach, the card shows only the notice, with no operations to choose
                    // and no Stop button.
                    PelneTroIcon(modifier = Modifier.size(MainTheme.dimens.spacing64), icon = state.iconRes)
                    PelneTroHeaderSmallText(text = state.title, textAlign = TextAlign.Center)
                    PelneTroParagraphMediumText(text = state.subTitle, textAlign = TextAlign.Center)
                }
                is WindowControlState.Default -> Operations(state, state.icon, state.title, null, state.selectedIndex, state.items, enabled, onStateChange, onStop)
                is WindowControlState.Information -> Operations(state, state.icon, state.title, state, state.selectedIndex, state.list, enabled, onStateChange, onStop)
            }
        }
    }
}

/**
 * The shared body for Default, which passes null as information so no note appears, and
 * Information, which passes itself. The full state is passed along so a tap can copy the right
 * subclass.
 */
@Composable
private fun Operations(
    state: WindowControlState,
    icon: Icons,
    title: String,
    information: WindowControlState.Information?,
    selectedIndex: Int,
    items: List<WindowControlItem>,
    enabled: Boolean,
    onStateChange: (WindowControlState, Int) -> Unit,
    onStop: () -> Unit,
) {
    PelneTroIcon(modifier = Modifier.size(MainTheme.dimens.spacing64), icon = icon)
    PelneTroHeaderSmallText(text = title, textAlign = TextAlign.Center)
    // The note is drawn in the information's own colour, between the title and the list.
    information?.let { PelneTroParagraphMediumText(text = it.info, color = it.color, textAlign = TextAlign.Center) }
    // Positions start at 0, so selectedIndex = 1 over three items marks the second. A
    // selectedIndex outside the list marks none of them.
    items.forEachIndexed { position, item ->
        PelneTroCompactRadioItem(
            label = item.label,
            selected = position == selectedIndex,
            leadingIcon = item.icon.resId,
            enabled = enabled,
        ) {
            // copy keeps every other field and replaces only selectedIndex. Only Default and
            // Information reach this body, so the else branch returns the state unchanged.
            val chosen = when (state) {
                is WindowControlState.Default -> state.copy(selectedIndex = position)
                is WindowControlState.Information -> state.copy(selectedIndex = position)
                else -> state
            }
            // The position is also reported separately, so a caller can act on the index without
            // unpacking the state.
            onStateChange(chosen, position)
        }
    }
    // Stop follows the same enabled flag as the radio items, so disabling the panel disables both.
    PelneTroSecondaryButton(text = stringResource(R.string.dialog_stop), enabled = enabled, onClick = onStop)
}
