/*
 * Composes a single-line banner inside a ConstraintLayoutScope: an optional icon, a label of up to
 * two lines, an action button, and a close button when hasAction is set. Each composition marks
 * the trigger state, records the composition source, resets the scope and recreates four refs,
 * then binds each child to a constraint block. After composition, a remembered effect from
 * sideEffected runs with the scope, both states and the channel.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.TextLayoutResult
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

internal class SingleLineConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val sourceRef: Ref<CompositionSource>,
    private val layoutScope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val firstState: MutableState<Unit>,
    private val secondState: MutableState<Unit>,
    private val icon: Icons?,
    private val hasAction: Boolean,
    private val onClose: () -> Unit,
    private val onAction: () -> Unit,
    private val labelText: String,
    private val onTextLayout: (TextLayoutResult) -> Unit,
    private val actionText: String,
) {
    @Composable
    operator fun invoke() {
        // Written on every composition to mark that the content ran. Whether writing Unit
        // invalidates readers depends on the state's equality policy.
        recomposeTrigger.value = Unit
        // Only the first pass claims the source as Content; a value already set is left alone.
        if (sourceRef.value == CompositionSource.Unknown) {
            sourceRef.value = CompositionSource.Content
        }
        // Clears the previous pass's refs and constraints so createRefs starts clean instead of
        // adding references on each recomposition.
        layoutScope.reset()
        with(layoutScope) {
            // All four refs are created every time. iconRef is constrained only when an icon
            // exists, and closeRef only when hasAction is true.
            val (iconRef, labelRef, actionRef, closeRef) = createRefs()
            if (icon != null) {
                PelneTroIcon(
                    icon = icon,
                    modifier = Modifier
                        .padding(horizontal = iconStartPadding)
                        .size(
                            MainTheme.dimens.spacing24,
                            MainTheme.dimens.spacing24,
                        )
                        .constrainAs(iconRef, constrainBlock = IconConstraint)
                )
                // remember returns the same LabelConstraint while iconRef and actionRef stay
                // equal, so constrainAs does not receive a new block each pass. onTextLayout
                // passes the two-line-capped result to the caller.
                PelneTroLabelMediumText(
                    text = labelText,
                    modifier = Modifier
                        .constrainAs(labelRef, remember(iconRef, actionRef) { LabelConstraint(iconRef, actionRef) }),
                    maxLines = 2,
                    onTextLayout = onTextLayout
                )
            } else {
                PelneTroLabelMediumText(
                    text = labelText,
                    modifier = Modifier
                        .constrainAs(labelRef, remember(actionRef) { BelowRefConstraint(actionRef) }),
                    maxLines = 2,
                    onTextLayout = onTextLayout
                )
            }
            // hasAction decides whether a close button exists. With it, the action button is
            // placed against closeRef; without it, the button uses ActionConstraint and the
            // fallback label.
            if (hasAction) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .padding(horizontal = MainTheme.dimens.spacing8)
                        .constrainAs(closeRef, constrainBlock = CloseIconConstraint)
                        .size(
                            MainTheme.dimens.spacing24,
                            MainTheme.dimens.spacing24,
                        )
                ) {
                    PelneTroIcon(icon = Icons.Close)
                }
                // contentPadding runs start, top, end, bottom: spacing20 horizontally and
                // buttonPadding vertically, the same as in the other branch.
                Button(
                    onClick = onAction,
                    modifier = Modifier
                        .constrainAs(actionRef, remember(closeRef) { ActionButtonConstraint(closeRef) }),
                    colors = ButtonDefaults.buttonColors(buttonContainerColor),
                    elevation = null,
                    contentPadding = PaddingValues(
                        MainTheme.dimens.spacing20,
                        buttonPadding,
                        MainTheme.dimens.spacing20,
                        buttonPadding
                    )
                ) {
                    ActionButtonLabel(actionText = actionText)
                }
            } else {
                Button(
                    onClick = onAction,
                    modifier = Modifier
                        .constrainAs(actionRef, ActionConstraint),
                    colors = ButtonDefaults.buttonColors(buttonContainerColor),
                    elevation = null,
                    contentPadding = PaddingValues(
                        MainTheme.dimens.spacing20,
                        buttonPadding,
                        MainTheme.dimens.spacing20,
                        buttonPadding,
                    )
                ) {
                    FallbackButtonLabel(actionText = actionText)
                }
            }
        }
        // SideEffect runs after every successful composition. Keying remember on layoutScope and
        // channel reuses the effect built by sideEffected until either of them changes.
        SideEffect(remember(layoutScope, channel) { sideEffected(layoutScope, firstState, secondState, channel) })
    }
}
