/*
 * Draws a devices heading inside a lazy list item. Callers reach it through one shared instance,
 * which the matching item lambda uses.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

/**
 * With the constructor private, sharedInstance is the only instance.
 */
class ManageGroupDevicesTitle private constructor() {
    companion object {
        val sharedInstance = ManageGroupDevicesTitle()
    }

    /**
     * As an extension on LazyItemScope, Content can be called only where such a receiver is in
     * scope.
     */
    @Composable
                fun LazyItemScope.Content() {
                    // Bottom padding is left unset, so the next item sits directly under the text.
                    PelneTroParagraphMediumText(
                        text = stringResource(id = R.string.devices),
                        modifier = Modifier.padding(start = MainTheme.dimens.spacing16, top = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing16)
                    )

                }
}
