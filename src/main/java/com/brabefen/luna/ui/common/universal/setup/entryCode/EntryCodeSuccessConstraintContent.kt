/*
 * Composes a success screen inside a constraint layout: a product image at the top, a label row
 * and a paragraph stacked beneath it, and a single or double button dock pinned to the bottom.
 * Each composition resets the scope and recreates its refs and constraints. A side effect then
 * snapshots the scope's container object as a RawConstraintSet. The first snapshot is stored
 * directly in the two state holders, and later snapshots go to the channel for the consumer to
 * apply.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Invoked as the layout's composable content lambda; the states and channel are shared with the
 * caller, while the other arguments supply text, the image URL and click handlers.
 */
internal class EntryCodeSuccessConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val previousConstraintSet: MutableState<RawConstraintSet?>,
    private val productImageUrl: String,
    private val headingResId: Int,
    private val bodyText: String,
    private val showDoubleButton: MutableState<Boolean>,
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Written on every composition, so anything observing this state learns that the content
        // ran again.
        recomposeTrigger.value = Unit
        // Only an Unknown source is replaced, so a source already set elsewhere is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs and constraints from the previous pass; without this, each recomposition
        // would add onto stale constraint data.
        scope.reset()
        with(scope) {
            // The refs are used by position, not by name: the dock ref holds the paragraph and the
            // image ref holds the button dock.
            val (
                constraintDockRef,
                constraintTitleRef,
                constraintImageRef,
                constraintBackgroundRef,
            ) = scope.createRefs()
            ProductImage(
                modifier = Modifier.constrainAs(
                    ref = constraintBackgroundRef,
                ) {
                    top.linkTo(anchor = parent.top)
                },
                productImageUrl = productImageUrl,
            )
            Row(
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                    )
                    .constrainAs(
                        ref = constraintTitleRef,
                    ) {
                        // The vertical order is image, then title row, then paragraph, each linked
                        // to the bottom of the one above.
                        top.linkTo(anchor = constraintBackgroundRef.bottom)
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                PelneTroLabelLargeText(
                    content = stringResource(
                        id = R.string.universal_code_verification_success_label,
                    ),
                )
                PelneTroLabelLargeText(
                    content = bodyText,
                )
            }
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .padding(all = MainTheme.dimens.spacing16)
                    .constrainAs(
                        ref = constraintDockRef,
                    ) {
                        top.linkTo(anchor = constraintTitleRef.bottom)
                    },
                content = stringResource(
                    id = headingResId,
                ),
            )
            // Both branches bind the same ref and bottom link, so switching dock type keeps its
            // position; onPrimaryClick is wired in either case.
            if (showDoubleButton.readBooleanStateAlt()) {
                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(
                        ref = constraintImageRef,
                    ) {
                        bottom.linkTo(anchor = parent.bottom)
                    },
                    primaryButtonContent = {
                        ContinueButtonContent(
                            onClick = onPrimaryClick,
                        )
                    },
                    secondaryButtonContent = {
                        HelpButtonContent(
                            onClick = onSecondaryClick,
                        )
                    },
                )
            } else {
                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(
                        ref = constraintImageRef,
                    ) {
                        bottom.linkTo(anchor = parent.bottom)
                    },
                ) {
                    PelneTroPrimaryButton(
                        content = stringResource(
                            id = R.string.universal_continue_button_label,
                        ),
                        onClick = onPrimaryClick,
                    )
                }
            }
        }
        SideEffect(
            effect = remember(scope, channel) {
                val scopeFn = scope
                val channelFn = channel
                // The first constraint set is stored directly; later ones are sent through the channel
                val blk: () -> Unit = {
                    val constraintSetStart = RawConstraintSet(
                        scopeFn.containerObject.clone(),
                    )
                    if (constraintSetState.value == null || previousConstraintSet.value == null) {
                        // With no prior set, state and previous start as the same snapshot, so the
                        // layout has constraints for its first measure.
                        constraintSetState.value = constraintSetStart
                        previousConstraintSet.value = constraintSetState.value
                    } else {
                        // trySend does not suspend, so it can be called from this plain effect
                        // lambda.
                        channelFn.trySend(
                            element = constraintSetStart,
                        )
                    }
                }
                blk
            },
        )
    }
}
