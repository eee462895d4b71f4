/*
 * Builds a card's content inside a shared ConstraintLayout scope: a title, an optional caption
 * under it, an optional detail text and an icon, each tied to refs created from that scope. When
 * the card is disabled, its colors switch to the tertiary content color. Each composition resets
 * the scope and writes the recompose trigger. After the composition is applied, a SideEffect
 * passes the scope's constraints to ConstraintSetSender, which either stores them in the shared
 * states or queues them on the channel.
 */
package com.pelnetro.design.composables.card

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

internal class CardLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val caption: String?,
    private val enabled: Boolean,
    private val title: String,
    private val detail: String?,
    private val icon: Icons
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // ConstraintMeasurePolicy reads this same state while measuring, so a write here can make
        // the measure pass follow recomposition of the content.
        recomposeTrigger.value = Unit
        if (compositionSource.value == CompositionSource.Unknown) { // update composition source to Content if it's Unknown
            compositionSource.value = CompositionSource.Content
        }
        scope.reset() // start from a clean scope before building the constraints
        // All four refs are created even when caption or detail is null, so iconRef already exists
        // when the detail's constraints link to it, before the icon itself is composed.
        val (headlineRef, captionRef, detailRef, iconRef) = scope.createRefs()
        val spacing4 = dimens().spacing4
        val spacing12 = dimens().spacing12
        val spacing16 = dimens().spacing16
        // The title may use two lines only when the caption is null or empty. An empty caption is
        // still composed by the block below, because that block only checks for null.
        PelneTroLabelMediumText(
            modifier = with(scope) { Modifier.constrainAs(headlineRef, TopStartConstraints) }.padding(
                start = spacing12,
                top = spacing12,
                end = spacing12
            ), text = title, color = if (enabled) MainTheme.colors.contentPrimary else MainTheme.colors.contentTertiary, maxLines = if (caption.isNullOrEmpty()) 2 else 1, overflow = TextOverflow.Ellipsis
        )

        caption?.let {
            PelneTroLabelSmallText(
                modifier = with(scope) { Modifier.constrainAs(captionRef, remember(headlineRef, spacing4) { BelowReferenceConstraints(headlineRef, spacing4) }) }
                    .padding(start = spacing12, end = spacing12),
                text = it,
                color = MainTheme.colors.contentTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The icon is centered on both guidelines, so its middle sits 34.dp in from the
        // container's end and spacing32 up from its bottom.
        val rightEdgeGuideline = scope.createGuidelineFromEnd(34.dp)
        val bottomEdgeGuideline = scope.createGuidelineFromBottom(MainTheme.dimens.spacing32)

        detail?.let {
            // The detail runs from spacing12 after the parent's start to spacing16 before the
            // icon's start, and is centered vertically on the same bottom guideline as the icon.
            PelneTroLabelSmallText(
                modifier = with(scope) { Modifier.constrainAs(detailRef, remember(
                        spacing12,
                        iconRef,
                        spacing16,
                        bottomEdgeGuideline
                    ) { FillWidthConstraints(spacing12, iconRef, spacing16, bottomEdgeGuideline) }
                ) },
                text = it,
                color = if (enabled) MainTheme.colors.contentSecondary else MainTheme.colors.contentTertiary,
                maxLines = 2
            )
        }

        PelneTroIcon(
            modifier = with(scope) { Modifier.constrainAs(iconRef, remember(
                    rightEdgeGuideline,
                    bottomEdgeGuideline
                ) { GuidelineSpanConstraints(rightEdgeGuideline, bottomEdgeGuideline) }
            ) }.size(dimens().spacing40), icon = this.icon, tint = if (enabled) MainTheme.colors.contentPrimary else MainTheme.colors.contentTertiary
        )

        // The sender is reused while scope and channel stay the same.
        SideEffect(remember(scope, channel) { ConstraintSetSender(scope, constraintSetState, lastConstraintSetState, channel) })
    }
}
