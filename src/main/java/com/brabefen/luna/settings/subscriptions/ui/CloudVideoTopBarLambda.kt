/*
 * Wraps the top bar in a class whose composable invoke shows the cloud storage videos title with a
 * left-arrow icon that calls onBack.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class CloudVideoTopBarLambda(
    private val onBack: () -> Unit
){
    @Composable
    operator fun invoke() = PelneTroTopBar(
        title = stringResource(id = R.string.title_subscription_cloud_storage_videos),
        startIconRes = Icons.ARROW_LEFT.resId,
        onNavClick = onBack
    )
}
