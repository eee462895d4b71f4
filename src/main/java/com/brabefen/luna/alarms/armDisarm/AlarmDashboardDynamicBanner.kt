/*
 * Renders the alarm dashboard's banner in one of two modes. When the state asks for a countdown,
 * it shows one text built from the area names, the target arm state name and the seconds
 * remaining. Otherwise it rotates through the message list and cross-fades each new message in.
 * The rotation runs in a coroutine keyed on the message list, so a new list restarts it at the
 * first message.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay

@Composable
internal fun AlarmDashboardDynamicBanner(
    modifier: Modifier = Modifier,
    dynamicBannerState: DynamicBannerViewState
) {
    // The countdown text is rebuilt from state on each recomposition, so the seconds change only
    // when the caller passes new state, and this branch has no animation.
    if (dynamicBannerState.dynamicBannerState == DynamicBannerState.DisplayCountdown) {
        PelneTroLabelSmallText(
            modifier = modifier,
            currentText = stringResource(
                R.string.alarm_dashboard_dynamic_exit_banner_content,
                dynamicBannerState.dynamicBannerCountdown.areaNamesJoined.asString(),
                dynamicBannerState.dynamicBannerCountdown.targetArmStateName.asString(),
                dynamicBannerState.dynamicBannerCountdown.secondsRemaining
            ),
            textColor = MainTheme.colors.contentSecondary
        )
    } else {
        // Starts empty, so the first frame shows no text until the effect sets the first message.
        var currentBannerText by remember { mutableStateOf("") }
        LaunchedEffect(dynamicBannerState.dynamicBannerMessages) {
            // Clearing the text and returning is needed here, because with no messages forEach
            // never reaches delay and the endless loop would spin without suspending.
            if (dynamicBannerState.dynamicBannerMessages.messages.isEmpty()) {
                currentBannerText = ""
                return@LaunchedEffect
            }
            // Cycle through the messages endlessly, showing each one for five seconds
            while (true) {
                dynamicBannerState.dynamicBannerMessages.messages.forEach {
                    currentBannerText = it.message
                    // This suspending delay lets the loop be cancelled when the message list
                    // changes or the banner leaves composition.
                    delay(5000)
                }
            }
        }

        AnimatedContent(
            targetState = currentBannerText, modifier = modifier,
            transitionSpec = {
                fadeIn(tween(400, 200)) togetherWith fadeOut(tween(400))
            }, label = "DynamicBannerAnimation"
        ) { bannerText ->
            PelneTroLabelSmallText(
                modifier = Modifier,
                currentText = bannerText,
                textColor = MainTheme.colors.contentSecondary
            )
        }
    }
}
