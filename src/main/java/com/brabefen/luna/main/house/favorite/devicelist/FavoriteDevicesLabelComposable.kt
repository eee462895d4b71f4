/*
 * Draws the header of the favourite-devices list as small label text, padded by the theme's
 * spacing16 on start, top and end and spacing24 at the bottom. It is an extension on
 * LazyItemScope, so it can be called only inside a lazy list item, and
 * FavoriteDevicesScreenSingletons wraps it in a lambda.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

object FavoriteDevicesLabelComposable {

    @Composable
    fun LazyItemScope.content() {
        PelneTroLabelSmallText(
            modifier = Modifier.padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing16,
                bottom = MainTheme.dimens.spacing24
            ),
            text = stringResource(id = R.string.favorite_device_list_screen_label)
        )
    }
}
