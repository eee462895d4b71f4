/*
 * Composables that show a negative or positive banner for a camera setting, passing a message,
 * colour and visibility to the matching design-system banner with auto-dismiss on. The caller
 * holds the visible flag and should clear it in onDismiss.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner

@Composable
fun EagleSettingNegativeBanner(
    @StringRes messageRes: Int? = null,
    color: Int,
    enabled: Boolean,
    onDismiss: () -> Unit
) {
    // A null messageRes falls back to R.string.setting_not_applied.
    val message = stringResource(id = messageRes ?: R.string.setting_not_applied)
    // Color(Int) reads color as a packed ARGB value; only this banner shows an icon.
    PelneTroNegativeBanner(
        description = message,
        bannerColor = Color(color),
        visible = enabled,
        autoDismiss = true,
        showIcon = true,
        onDismiss = { onDismiss() }
    )
}

@Composable
fun EagleSettingPositiveBanner(
    @StringRes messageRes: Int? = null,
    color: Int,
    enabled: Boolean,
    onDismiss: () -> Unit
) {
    // With no messageRes, R.string.feature_not_released is shown.
    val message = stringResource(id = messageRes ?: R.string.feature_not_released)
    PelneTroPositiveBanner(
        description = message,
        bannerColor = Color(color),
        visible = enabled,
        autoDismiss = true,
        onDismiss = { onDismiss() }
    )
}
