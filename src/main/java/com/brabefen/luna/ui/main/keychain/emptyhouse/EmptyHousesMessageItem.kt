package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

// List item shown when there are no empty houses to display
internal val emptyHousesMessageItem: @Composable LazyItemScope.() -> Unit = {
    PelneTroParagraphMediumText(
        text = stringResource(id = R.string.empty_houses_placeholder_text),
        modifier = Modifier.padding(all = MainTheme.dimens.spacing16),
    )
}
