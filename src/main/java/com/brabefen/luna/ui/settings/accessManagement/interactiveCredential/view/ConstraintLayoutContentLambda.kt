/*
 * Builds the content of a constraint layout: a column holding a centred image and paragraph text,
 * anchored to one reference, plus an optional button dock anchored to a second. Each run writes
 * the shared recompose trigger and promotes an Unknown composition source to Content. It then
 * resets the scope before creating references, so every pass declares its constraints from
 * scratch. After the composition applies, the container's constraints are cloned into a snapshot.
 * The first snapshot goes straight into both state holders, and later ones are sent through the
 * channel for its receiver to apply.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.BaseResData
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

private class ConstraintLayoutContentLambda(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastSetState: MutableState<RawConstraintSet?>,
    private val showButton: Boolean,
    private val paragraphText: String,
    private val imageRes: Int?,
    private val resData: BaseResData,
    private val buttonText: String,
    private val onButtonClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        recomposeTrigger.value = Unit
        // Only an Unknown source is promoted, and any other value already set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears references and constraints from the previous pass, so repeated compositions do
        // not pile up declarations in the same scope.
        scope.reset()
        val (titleRef, buttonRef) = scope.createRefs()
        Column(
            with(scope) { Modifier.constrainAs(titleRef, TitleConstraintsLambda()) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(contentHeight),
                contentAlignment = Alignment.TopStart
            ) {
                // A non-null imageRes wins; otherwise the image from resData is shown. The null
                // content description makes the image decorative for accessibility.
                Image(
                    modifier = Modifier.align(Alignment.Center),
                    painter = painterResource(imageRes ?: resData.image),
                    contentDescription = null
                )
            }
            PelneTroVerticalSpacer20()
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(horizontal = dimens().spacing16),
                text = paragraphText
            )
        }
        // The button reference is still created when showButton is false, but no child is
        // constrained to it.
        if (showButton) {
            PelneTroButtonDock(
                modifier = with(scope) { Modifier.constrainAs(buttonRef, ButtonConstraintsLambda()) },
                content = ButtonDockLambda(buttonText = buttonText, onNext = onButtonClick)
            )
        }

        // SideEffect runs only after this composition is applied, so the clone holds the
        // constraints just declared, and later resets of the scope do not change it.
        SideEffect {
            // Update the constraint set state with the latest version.
            val newConstraintSet = RawConstraintSet(scope.containerObject.clone())
            // While either state is still null, the snapshot is written directly, so the first
            // layout has constraints without waiting on the channel.
            if (constraintSetState.value == null || lastSetState.value == null) {
                constraintSetState.value = newConstraintSet
                lastSetState.value = constraintSetState.value
            } else {
                // trySend does not suspend, and its result is ignored, so a snapshot the channel
                // cannot accept is dropped.
                channel.trySend(newConstraintSet)
            }
        }
    }
}
