/*
 * Builds an error screen inside a ConstraintLayout: an error icon with a message, above a dock of
 * up to three buttons picked by which actions are enabled. ErrorScreenConstraintLayoutContent runs
 * as the layout's content. It resets the shared ConstraintLayoutScope, declares two refs and their
 * constraints, then emits the composables. After each composition, ErrorScreenLayoutSideEffect
 * copies those constraints out of the scope and sends them through the channel. If the send fails,
 * it writes measureTrigger and dirtyTrigger instead, and ErrorScreenMeasurePolicy reads both.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.button.PelneTroTripleButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Holds what one composition of the screen needs; the three has-flags decide which labels and
 * actions are used, and the rest are ignored.
 */
internal class ErrorScreenConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Any>,
    private val measureTrigger: MutableState<Unit>,
    private val dirtyTrigger: MutableState<Unit>,
    private val hasPrimary: Boolean,
    private val hasSecondary: Boolean,
    private val hasAlt: Boolean,
    private val primaryLabel: String,
    private val primaryAction: () -> Unit,
    private val secondaryLabel: String,
    private val secondaryAction: () -> Unit,
    private val altLabel: String,
    private val altAction: () -> Unit,
    private val annotatedMessage: AnnotatedString?,
    private val message: String,
    private val textAlign: TextAlign
) {

    /**
     * Must run in the ConstraintLayout's content slot, since it declares constraints through scope
     * and constrainAs; each call redeclares every ref and constraint from scratch.
     */
    @Suppress("RestrictedApi")
    @Composable
    operator fun invoke() {
        // Notify observers that the content lambda ran.
        recomposeTrigger.value = Unit
        // Records that constraints come from the content lambda, leaving any source other than
        // Unknown as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs and constraints from the previous run so createRefs starts afresh and old
        // constraints do not pile up in the scope.
        scope.reset()
        val (iconRef, buttonRef) = scope.createRefs()
        // The icon column is centred horizontally and linked between the parent's top and the
        // dock's top; with wrap-content size it is centred in that gap, so a taller dock moves it
        // up.
        val iconModifier = with(scope) { Modifier.constrainAs(iconRef) {
            width = Dimension.wrapContent
            height = Dimension.wrapContent
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            top.linkTo(parent.top)
            bottom.linkTo(buttonRef.top)
        } }

        Column(
            modifier = iconModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PelneTroIcon(
                modifier = Modifier
                    .height(iconHeight)
                    .size(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE,
                tint = MainTheme.colors.error
            )
            // Shows styled text when given, else the plain message; either way the accessibility
            // description is the plain message, so screen readers hear the same words.
            if (annotatedMessage != null) {
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .semantics {
                            contentDescription = message
                        }
                        .padding(
                            horizontal = MainTheme.dimens.spacing16
                        ),
                    text = annotatedMessage,
                    textAlign = textAlign
                )
            } else {
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .semantics {
                            this.contentDescription = message
                        }
                        .padding(
                            horizontal = MainTheme.dimens.spacing16
                        ),
                    text = message,
                    textAlign = textAlign
                )
            }
        }

        // The dock spans the full width and is pinned to the bottom; its top is the icon column's
        // lower anchor.
        val buttonModifier = with(scope) { Modifier.constrainAs(buttonRef) {
            width = Dimension.matchParent
            height = Dimension.wrapContent
            bottom.linkTo(parent.bottom)
        } }
        // First match wins. All three flags give the triple dock; primary with secondary, or
        // primary with alt, gives a pair; primary alone or alt alone gives one button; anything
        // else gives an empty dock. For example, hasPrimary=false, hasSecondary=true, hasAlt=false
        // falls through to the empty dock, since secondary is never shown without primary.
        if (hasPrimary && hasSecondary && hasAlt) {
            PelneTroTripleButtonDock(
                modifier = buttonModifier,
                primaryButtonLabel = primaryLabel,
                onPrimaryClicked = primaryAction,
                secondaryButtonLabel = secondaryLabel,
                onSecondaryClicked = secondaryAction,
                alternateLabel = altLabel,
                onAlternateClick = altAction
            )
        } else if (hasPrimary && hasSecondary) {
            PelneTroDoubleButtonDock(
                modifier = buttonModifier,
                firstButtonLabel = {
                    FirstDockButtonLabel(
                        label = primaryLabel, onClick = primaryAction
                    )
                },
                secondButtonLabel = {
                    SecondDockButtonLabel(
                        label = secondaryLabel,
                        onClick = secondaryAction,
                    )
                }
            )
        } else if (hasPrimary && hasAlt) {
            // Same two slots as above, but the alternate action takes the tertiary style instead
            // of the secondary one.
            PelneTroDoubleButtonDock(
                modifier = buttonModifier,
                firstButtonLabel = {
                    FirstPairedDockButtonLabel(
                        label = primaryLabel, onClick = primaryAction
                    )
                },
                secondButtonLabel = {
                    SecondPairedDockButtonLabel(
                        label = altLabel,
                        onClick = altAction,
                    )
                }
            )
        } else if (hasPrimary) {
            PelneTroButtonDock(
                modifier = buttonModifier,
                singleButton = { SoloButtonLabel(primaryLabel, primaryAction) }
            )
        } else if (hasAlt) {
            PelneTroButtonDock(
                modifier = buttonModifier,
                singleButton = { SoloAltButtonLabel(altLabel, altAction) }
            )
        } else {
            // An empty dock is still emitted so buttonRef is bound to a composable for the icon's
            // bottom link.
            PelneTroButtonDock(modifier = buttonModifier, singleButton = {})
        }

        // remember keyed on scope and channel keeps one effect object across recompositions until
        // either changes; SideEffect runs it after each successful composition, once all
        // constraints above are declared.
        SideEffect(
            remember(scope, channel) {
                ErrorScreenLayoutSideEffect(
                    scope, measureTrigger, dirtyTrigger, channel
                )
            }
        )
    }
}

// The dock's buttons: the primary action in the primary style, the secondary beside it in the secondary style,
// and the alternate action in the tertiary style whether it stands alone or paired.
@Composable
private fun FirstDockButtonLabel(label: String, onClick: () -> Unit) = PelneTroPrimaryButton(text = label, onClick = onClick)

@Composable
private fun SecondDockButtonLabel(label: String, onClick: () -> Unit) = PelneTroSecondaryButton(text = label, onClick = onClick)

@Composable
private fun FirstPairedDockButtonLabel(label: String, onClick: () -> Unit) = PelneTroPrimaryButton(text = label, onClick = onClick)

@Composable
private fun SecondPairedDockButtonLabel(label: String, onClick: () -> Unit) = PelneTroTertiaryButton(text = label, onClick = onClick)

@Composable
private fun SoloButtonLabel(label: String, onClick: () -> Unit) = PelneTroPrimaryButton(text = label, onClick = onClick)

@Composable
private fun SoloAltButtonLabel(label: String, onClick: () -> Unit) = PelneTroTertiaryButton(text = label, onClick = onClick)

/**
 * Runs after each composition of the content: hands the constraints just declared in the scope to the measure
 * side through the channel, and when the channel takes none, marks measuring and the set as due again.
 */
internal class ErrorScreenLayoutSideEffect(
    private val scope: ConstraintLayoutScope,
    private val measureTrigger: MutableState<Unit>,
    private val dirtyTrigger: MutableState<Unit>,
    private val channel: Channel<Any>,
) : () -> Unit {
    @Suppress("RestrictedApi")
    override fun invoke() {
        // The container is cloned so the set sent is unaffected when the next composition resets
        // and refills the scope; when the send fails, both triggers are written to invalidate
        // measuring instead.
        if (channel.trySend(RawConstraintSet(scope.containerObject.clone())).isFailure) {
            measureTrigger.value = Unit
            dirtyTrigger.value = Unit
        }
    }
}
