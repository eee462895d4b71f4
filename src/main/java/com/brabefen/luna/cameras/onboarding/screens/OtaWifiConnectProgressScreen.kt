/*
 * Shows the footer of the camera's Wi-Fi connecting screen in one of three stages, picked from
 * isRebooting and progressPercent. Each stage sits in its own AnimatedVisibility inside one
 * top-centred Box, and only the block matching the current stage is visible. When the stage
 * changes, the old block slides out to the left while the new one slides in from the right. The
 * title and product image stay the same in every stage.
 */
package com.brabefen.luna.cameras.onboarding.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.HeroWithBodyScreen
import com.pelnetro.design.composables.PelneTroProgressBar
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme
import connection.ConnectStage
import kotlin.math.max

@Composable
fun OtaWifiConnectProgressScreen(
    productImageUrl: String,
    isRebooting: Boolean,
    progressPercent: Int?,
    progress: Float,
    showHint: Boolean = false,
) {
    val spacing16 = MainTheme.dimens.spacing16
    val spacing20 = MainTheme.dimens.spacing20
    val spacing40 = MainTheme.dimens.spacing40

    // Rebooting wins even when a percent is present. Otherwise a null percent means Connecting,
    // and any number, zero included, means Progressing. For example, isRebooting=false with
    // progressPercent=0 gives Progressing.
    val connectStage = if (isRebooting) {
        ConnectStage.Rebooting
    } else if (progressPercent == null) {
        ConnectStage.Connecting
    } else {
        ConnectStage.Progressing
    }

    HeroWithBodyScreen(
        title = stringResource(R.string.title_connecting),
        imageUrl = productImageUrl,
        footerContent = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // All three blocks are aligned TopCenter in the same Box, so during a stage change
                // the outgoing and incoming content overlap while they animate.
                AnimatedVisibility(
                    visible = connectStage == ConnectStage.Rebooting,
                    enter = enterTransition,
                    exit = exitTransition,
                ) {
                    PelneTroProgressSpinner(
                        modifier = Modifier
                            .padding(top = spacing20)
                            .padding(horizontal = spacing16),
                        text = stringResource(R.string.label_restarting_camera),
                    )
                }
                AnimatedVisibility(
                    visible = connectStage == ConnectStage.Connecting,
                    enter = enterTransition,
                    exit = exitTransition,
                ) {
                    // The Connecting bar is driven by the caller's progress float rather than
                    // progressPercent, and it shows no percent text.
                    PelneTroProgressBar(
                        modifier = Modifier
                            .padding(top = spacing40)
                            .padding(horizontal = spacing16),
                        progress = progress,
                        text = if (!showHint) {
                            stringResource(R.string.label_connecting_to_wifi)
                        } else {
                            stringResource(R.string.label_connecting_to_wifi_tap_connect_on_device)
                        },
                        showPercent = false,
                    )
                }
                // The percent is scaled to a fraction, so 45 becomes 0.45. A null, zero or
                // negative percent falls to the 0.0001 floor, which keeps the value slightly above
                // zero.
                val progressBarValue = max(0.0001f, ((progressPercent ?: 0) * 0.01f))
                AnimatedVisibility(
                    visible = connectStage == ConnectStage.Progressing,
                    enter = enterTransition,
                    exit = exitTransition,
                ) {
                    PelneTroProgressBar(
                        modifier = Modifier
                            .padding(top = spacing40)
                            .padding(horizontal = spacing16),
                        progress = progressBarValue,
                        text = stringResource(R.string.label_progressing),
                        showPercent = true,
                    )
                }
            }
        },
    )
}

/**
 * The enter offset starts one full width to the right. The exit moves one full width to the left.
 */
private val enterTransition = slideInHorizontally { width -> width }
private val exitTransition = slideOutHorizontally { width -> -width }
