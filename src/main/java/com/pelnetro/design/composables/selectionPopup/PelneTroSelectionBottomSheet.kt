/*
 * Draws the selection bottom sheet. PelneTroSelectionBottomSheet puts a drag handle at the top of
 * a full-width column, then runs the caller's content in that column, where
 * PelneTroSelectionBottomSheetItem rows go. Each row resolves its icon, label and click from
 * several alternative parameter names before drawing.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.BaseIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/** The body of a selection bottom sheet: a drag handle above the caller's items. */
@Composable
fun PelneTroSelectionBottomSheet(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MainTheme.colors.backgroundPrimary)
            .padding(bottom = MainTheme.dimens.spacing16),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The handle is 32 by 4 dp with 2 dp corners, half its height, so its ends are fully
        // round. The theme's spacing8 padding sets it apart from the top edge and from the
        // content.
        Box(
            modifier = Modifier
                .padding(vertical = MainTheme.dimens.spacing8)
                .size(width = 32.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MainTheme.colors.borderDivider)
        )
        content()
    }
}

/**
 * One row of a selection bottom sheet: an icon and its label. Callers name the label title or text, or
 * centeredText for a row centred in the sheet; the icon is one of the design icons or a drawable id.
 */
@Composable
fun PelneTroSelectionBottomSheetItem(
    modifier: Modifier = Modifier,
    title: String? = null,
    text: String? = null,
    centeredText: String? = null,
    icon: Icons? = null,
    iconResourceId: Icons? = null,
    iconImage: Icons? = null,
    iconResId: Icons? = null,
    onClicked: (() -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    // The first non-null of the four icon parameters is used; all four take the same Icons type.
    val icon = icon ?: iconResourceId ?: iconImage ?: iconResId
    // clickable comes before padding, so the whole row, padding included, takes the tap.
    // onClicked, when set, replaces onClick.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClicked ?: onClick)
            .padding(horizontal = MainTheme.dimens.spacing16),
        horizontalArrangement = if (centeredText != null) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            BaseIcon(modifier = Modifier.size(MainTheme.dimens.spacing24), icon = it, tint = MainTheme.colors.contentPrimary)
            // A spacing16 square that serves as the gap between the icon and the label.
            Box(modifier = Modifier.size(MainTheme.dimens.spacing16))
        }
        // The label is centeredText, then title, then text, and an empty string when all three are
        // null. Only a non-null centeredText centres the row.
        PelneTroParagraphMediumText(text = centeredText ?: title ?: text.orEmpty())
    }
}
