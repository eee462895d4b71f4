package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.theme.MainTheme

/** A group's title over its items in the favourites list. */
@Composable
internal fun HeaderTypography(text: String) {
    PelneTroHeaderSmallText(
        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
        text = text,
    )
}

/** The gap between a group's title and its first item. */
@Composable
internal fun DefaultSpacer() {
    Spacer(modifier = Modifier.height(MainTheme.dimens.spacing8))
}
