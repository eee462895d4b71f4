/*
 * Builds a fixed preview of the linked-account list: it calls LinkedAccountListContent with a
 * negative-type banner state and two sample entries, an unlinked WeChat account and a linked
 * Google account.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount

import androidx.compose.runtime.Composable
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme

object LinkedAccountListLambda {
    /**
     * Wraps content() in a lambda so the preview can be passed wherever a composable function
     * value is expected.
     */
    val instance: @Composable () -> Unit = {
        content()
    }

    @Composable
    fun content() {
        LinkedAccountListContent(
            pelneTroBannerState = rememberPelneTroBannerState(
                type = BannerType.NEGATIVE_BANNER,
                config = BannerConfig.defaults(color = MainTheme.colors.backgroundPrimary),
            ), listOf(
                LinkedAccountModel(type = LoginType.WECHAT),
                LinkedAccountModel(type = LoginType.GOOGLE, isLinked = true)
            )
        )
    }
}
