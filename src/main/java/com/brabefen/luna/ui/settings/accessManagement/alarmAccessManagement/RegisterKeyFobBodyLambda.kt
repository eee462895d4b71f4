/*
 * Renders the register key fob body text as one lazy list item: a medium paragraph resolved from a
 * string resource and inset horizontally by the theme's 16 spacing. The constructor is private, so
 * callers share the companion instance.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

class RegisterKeyFobBodyLambda private constructor() {
    companion object {
        val instance: RegisterKeyFobBodyLambda = RegisterKeyFobBodyLambda()
    }

    @Composable
    fun renderContent(item: LazyItemScope) {
        // Unlike the header and key fob details items, this item adds no spacer of its own.
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing16
            ),
            text = stringResource(
                R.string.gmv2_setting_register_key_fob_body
            )
        )
    }
}
