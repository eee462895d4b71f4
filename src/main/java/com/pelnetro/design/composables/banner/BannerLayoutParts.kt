package com.pelnetro.design.composables.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

// Parts the constraint-laid-out banner bodies share: insets, the button fill, the placements and the button label.

/** Horizontal inset around a banner's leading icon. */
internal val iconPadding = 8.dp
internal val iconStartPadding = iconPadding

/** Vertical padding inside a banner's buttons. */
internal val buttonPadding = 8.dp

/** Fill of a banner's buttons: the page colour, standing out on the coloured banner. */
internal val buttonContainerColor: Color
    @Composable get() = MainTheme.colors.backgroundPrimary

/** The leading icon at the start, inset from the top. */
internal val IconConstraint: (ConstrainScope) -> Unit = ParentStartTopConstraint

/** The close mark at the end, inset from the top. */
internal val CloseIconConstraint: (ConstrainScope) -> Unit = EndTopConstraint

/** A label between the icon and the action. */
internal fun LabelConstraint(iconRef: ConstrainedLayoutReference, actionRef: ConstrainedLayoutReference) =
    TrailingTextConstraint(iconRef, true, actionRef)

/** A label with no icon, from the start up to the action. */
internal fun BelowRefConstraint(actionRef: ConstrainedLayoutReference) = LeadingTextConstraint(true, actionRef)

/** The action just before the close mark, centred on the banner's height. */
internal class ActionButtonConstraint(private val closeRef: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        end.linkTo(closeRef.start)
        top.linkTo(parent.top)
        bottom.linkTo(parent.bottom)
    }
}

/** The action at the end when there is no close mark, centred on the banner's height. */
internal object ActionConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        end.linkTo(parent.end, margin = edgeMargin)
        top.linkTo(parent.top)
        bottom.linkTo(parent.bottom)
    }
}

/** The only button of a many-line banner: under the text, at the end. */
internal class ActionButtonConstraintBlock(private val textRef: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(textRef.bottom, margin = topGap)
        bottom.linkTo(parent.bottom, margin = bottomMargin)
        end.linkTo(parent.end, margin = edgeMargin)
    }
}

/** A banner button's label: one line, cut with an ellipsis. */
@Composable
internal fun ActionButtonLabel(actionText: String) =
    PelneTroLabelMediumText(text = actionText, maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
internal fun FallbackButtonLabel(actionText: String) = ActionButtonLabel(actionText)

/** After each composition of a banner body: marks both layout states as due again and tells the measure side. */
internal fun sideEffected(
    scope: ConstraintLayoutScope,
    firstState: MutableState<Unit>,
    secondState: MutableState<Unit>,
    channel: Channel<Unit>,
): () -> Unit = {
    firstState.value = Unit
    secondState.value = Unit
    channel.trySend(Unit)
}
