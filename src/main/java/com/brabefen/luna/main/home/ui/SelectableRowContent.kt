/*
 * Draws one row of the dropdown: a label kept to a single line and cut off with an ellipsis,
 * followed by a radio button. The button is filled when this row's id equals the shared selected
 * value, so every row updates when that value changes.
 */
package com.brabefen.luna.main.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

class SelectableRowContent(
    private val text: String,
    private val selectedId: String,
    private val selectedHouse: MutableState<String>
) {

    @Composable
    fun drawRow() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the label the width left over beside the radio button, so a long
            // name ends in an ellipsis instead of pushing the button out of the row.
            PelneTroParagraphMediumText(
                text = text,
                modifier = Modifier
                    .width(MainTheme.dimens.spacing160)
                    .weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // onClick is null, so the button only shows the state and does not react to taps. The
            // container must handle the click, as the DropdownMenuItem in the dropdown menu does.
            RadioButton(
                selected = selectedId == selectedHouse.value,
                onClick = null,
                modifier = Modifier.padding(start = MainTheme.dimens.spacing16),
                colors = RadioButtonDefaults.colors(selectedColor = MainTheme.colors.contentPrimary)
            )
        }
    }
}
