/*
 * Builds the already-existing-account screen inside a ConstraintLayout scope and publishes its
 * constraint set. Each invocation marks a layout pass and rebuilds two refs. A column pinned to
 * the top holds the description and one login row per available provider. A full-width
 * back-to-home button is pinned to the bottom. All clicks are wrapped so they log analytics before
 * running. After composition, a copy of the scope's constraints goes into both state holders the
 * first time and through the channel on later passes.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistUiState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Logos
import kotlinx.coroutines.channels.Channel

class ThirdPartyAccountExistConstraintContent(
    private val uiState: ThirdPartyAccountExistUiState,
    private val topMargin: Dp,
    private val constraintScope: ConstraintLayoutScope,
    private val onWeChatClick: () -> Unit,
    private val onGoogleClick: () -> Unit,
    private val onBackToHomeClick: () -> Unit,
    private val channel: Channel<RawConstraintSet>,
    private val setState: MutableState<RawConstraintSet?>,
    private val setStateCopy: MutableState<RawConstraintSet?>,
    private val layoutPass: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
) {
    @Composable
    operator fun invoke(){
        // This state is written on every composition, and the measure policy reads layoutPass,
        // which ties recomposition of this content to measuring again.
        layoutPass.value = Unit
        // Only Unknown is upgraded to Content; any other recorded source is left unchanged.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        with(constraintScope) {
            // Clears the constraints built on the previous pass so the refs and links below are
            // rebuilt from scratch.
            reset()
            val (card, button) = createRefs()
            Column(
                modifier = Modifier.constrainAs(card, ThirdPartyAccountExistTopConstraint(topMargin)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PelneTroParagraphMediumText(text = stringResource(id = R.string.third_party_account_exist_discription))
                PelneTroVerticalSpacer28()

                // Each provider row appears only when its flag is set; with both flags false the
                // column holds just the description and spacer.
                if(uiState.isWechatInstalled) {
                    ThirdPartyDocker(logo = Logos.WX_LOGO, ThirdPartyAccountExistWeChatClick(onWeChatClick))
                    PelneTroVerticalSpacer16()
                }
                if(uiState.isSupportGoogleLogin) {
                    ThirdPartyDocker(logo = Logos.GOOGLE_LOGO, ThirdPartyAccountExistGoogleClick(onGoogleClick))
                }
            }
            PelneTroTertiaryButton(
                modifier = Modifier
                    .constrainAs(button, ThirdPartyAccountExistBottomConstraint(topMargin))
                    .fillMaxWidth(),
                text = stringResource(id = R.string.third_party_account_exist_back_to_home),
                onClick = ThirdPartyAccountExistBackToHomeClick(onBackToHomeClick),
            )
            // Runs after the composition is applied; cloning containerObject gives the published
            // set its own copy, so the next reset does not alter it.
            SideEffect {
                val newSet = RawConstraintSet(containerObject.clone())
                // When either holder is empty, both get the same set directly. Otherwise trySend
                // is used, which never suspends and drops the set if the channel cannot take it
                // now.
                if (setState.value == null || setStateCopy.value == null) {
                    setState.value = newSet
                    setStateCopy.value = setState.value
                } else {
                    channel.trySend(newSet)
                }
            }
        }
    }
}
