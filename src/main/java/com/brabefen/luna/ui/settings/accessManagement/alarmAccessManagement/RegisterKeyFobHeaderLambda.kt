/*
 * Renders the register key fob heading as one lazy list item: small header text inset horizontally
 * by the theme's 16 spacing, followed by a 12 spacer. The constructor is private, so callers share
 * the companion instance.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.theme.MainTheme

class RegisterKeyFobHeaderLambda private constructor() {
    companion object {
        val instance: RegisterKeyFobHeaderLambda = RegisterKeyFobHeaderLambda()
    }

    @Composable
    fun renderContent(item: LazyItemScope) {
        // The header is given the string resource id itself, not a string resolved with
        // stringResource as the paragraph items are.
        PelneTroHeaderSmallText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing16
            ),
            text = R.string.gmv2_setting_register_key_fob
        )
        // The spacer follows the text, so the gap sits below the heading and before the next item.
        PelneTroVerticalSpacer12()
    }
}
