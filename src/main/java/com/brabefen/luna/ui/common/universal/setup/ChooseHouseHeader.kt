/*
 * Draws the heading of the choose-home setup list: a full-width medium paragraph of the
 * choose-home string with horizontal theme padding, then a vertical spacer.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.theme.MainTheme

object ChooseHouseHeader {
    @Composable
    fun content(item: LazyItemScope) {
        PelneTroParagraphMediumText(
            text = stringResource(id = R.string.setup_choose_home_header),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MainTheme.dimens.spacing16)
        )
        // Placed after the text, the spacer opens the gap between the heading and whatever item
        // the list shows next.
        PelneTroVerticalSpacer28()
    }
}
