/*
 * Composes a multi-line banner inside a constraint layout. It shows a label of up to two lines,
 * optionally preceded by an icon and followed by an overflow icon button, then a primary button
 * and an optional secondary button. Content() ties each child to a reference through the scope and
 * then calls Sync(). Sync() registers a side effect that clones the resulting constraints once
 * composition is applied. The layoutSet, contentSet and channel are shared with that sync object,
 * which fills the sets first and then sends later copies through the channel.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Holds the inputs for one banner composition; scope, appliedSetsChannel, layoutSet and contentSet
 * do not drive any child directly but are handed to the sync object built in Sync().
 */
private class MultiLinesInformationContent(
    private val state: MutableState<Unit>,
    private val compositionSourceRef: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val appliedSetsChannel: Channel<RawConstraintSet>,
    private val layoutSet: MutableState<RawConstraintSet?>,
    private val contentSet: MutableState<RawConstraintSet?>,
    private val icons: Icons?,
    private val hasTrailingIcon: Boolean,
    private val trailingIconClicked: () -> Unit,
    private val primaryButtonClicked: () -> Unit,
    private val secondaryButtonText: String?,
    private val secondaryButtonClicked: () -> Unit,
    private val labelText: String,
    private val onStringTextLayout: (TextLayoutResult) -> Unit,
    private val primaryButtonText: String,
) {
    /**
     * Order matters here: reset() clears the scope's earlier state before createRefs() hands out
     * new references, each child is then bound with constrainAs, and Sync() comes last.
     */
    @Composable
    fun Content() = with(scope) {
        state.value = Unit
        // The source is set only while it is still Unknown, so a value already recorded elsewhere
        // is left untouched.
        if (compositionSourceRef.value == CompositionSource.Unknown) {
            compositionSourceRef.value = CompositionSource.Content
        }
        reset()
        // All five references are created on every pass, even when the icon, overflow button or
        // secondary button is not composed; an unused reference just never receives a constrainAs
        // call.
        val (icon, text, actionButton, buttons, trailingIconKey) = createRefs()
        // With an icon, the label is constrained after it through TrailingTextConstraint; without
        // one, LeadingTextConstraint is used and no leading reference is passed.
        if (icons != null) {
            PelneTroIcon(
                modifier = Modifier
                    .padding(horizontal = iconPadding)
                    .size(MainTheme.dimens.spacing24, MainTheme.dimens.spacing24)
                    .constrainAs(icon, ParentStartTopConstraint),
                icon = icons,
            )

            // Both label variants cap the text at two lines and forward onStringTextLayout, so the
            // caller gets the layout result whichever branch runs.
            PelneTroLabelMediumText(
                modifier = Modifier.constrainAs(
                    text,
                    TrailingTextConstraint(
                        leadingItemRef = icon,
                        hasTrailingIcon = hasTrailingIcon,
                        trailingIconRef = trailingIconKey,
                    )
                ),
                text = labelText,
                maxLines = 2,
                onTextLayout = onStringTextLayout
            )
        } else {
            PelneTroLabelMediumText(
                modifier = Modifier.constrainAs(
                    text,
                    LeadingTextConstraint(
                        hasTrailingIcon = hasTrailingIcon,
                        trailingIconRef = trailingIconKey,
                    )
                ),
                text = labelText,
                maxLines = 2,
                onTextLayout = onStringTextLayout
            )
        }


        // Trailing Action Button
        if (hasTrailingIcon) {
            // The overflow button exists only when hasTrailingIcon is true, the same flag the
            // label constraint receives along with trailingIconKey.
            IconButton(
                onClick = trailingIconClicked,
                modifier = Modifier
                    .padding(horizontal = MainTheme.dimens.spacing8)
                    .constrainAs(trailingIconKey, EndTopConstraint)
                    .size(MainTheme.dimens.spacing24, MainTheme.dimens.spacing24),
            ) {
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.MoreVert,
                    contentDescription = null,
                )
            }
        }

        // Buttons
        if (hasTrailingIcon) {
            // With a trailing icon, the primary button is placed by BottomEndConstraint(text); the
            // else branch is the same except that it uses ActionButtonConstraintBlock(text).
            Button(
                onClick = primaryButtonClicked,
                modifier = Modifier.constrainAs(buttons, BottomEndConstraint(text)),
                contentPadding = PaddingValues(
                    start = MainTheme.dimens.spacing20,
                    top = buttonPadding,
                    end = MainTheme.dimens.spacing20,
                    bottom = buttonPadding,
                ),
                colors = ButtonDefaults.buttonColors(buttonContainerColor)
            ) {
                // Button labels stay on a single line and end in an ellipsis instead of wrapping.
                Text(
                    text = AnnotatedString(primaryButtonText),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Null or empty secondary text skips the button; when shown, it is placed against both
            // the primary button and the label through ButtonConstraint.
            if (!secondaryButtonText.isNullOrEmpty()) {
                Button(
                    onClick = secondaryButtonClicked,
                    modifier = Modifier.constrainAs(actionButton, ButtonConstraint(buttons, text)),
                    contentPadding = PaddingValues(
                        start = MainTheme.dimens.spacing20,
                        top = buttonPadding,
                        end = MainTheme.dimens.spacing20,
                        bottom = buttonPadding,
                    ),
                    colors = ButtonDefaults.buttonColors(buttonContainerColor)
                ) {
                    Text(
                        text = AnnotatedString(secondaryButtonText),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        } else {
            Button(
                onClick = primaryButtonClicked,
                modifier = Modifier.constrainAs(buttons, ActionButtonConstraintBlock(text)),
                contentPadding = PaddingValues(
                    start = MainTheme.dimens.spacing20,
                    top = buttonPadding,
                    end = MainTheme.dimens.spacing20,
                    bottom = buttonPadding,
                ),
                colors = ButtonDefaults.buttonColors(buttonContainerColor)
            ) {
                Text(
                    text = AnnotatedString(primaryButtonText),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Same rule as above: a text of a single space still shows a button, because only null
            // or empty text is skipped.
            if (!secondaryButtonText.isNullOrEmpty()) {
                Button(
                    onClick = secondaryButtonClicked,
                    modifier = Modifier.constrainAs(actionButton, ButtonConstraint(buttons, text)),
                    contentPadding = PaddingValues(
                        start = MainTheme.dimens.spacing20,
                        top = buttonPadding,
                        end = MainTheme.dimens.spacing20,
                        bottom = buttonPadding,
                    ),
                    colors = ButtonDefaults.buttonColors(buttonContainerColor)
                ) {
                    Text(
                        text = AnnotatedString(secondaryButtonText),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // This must stay after every constrainAs call, so the scope holds all of the constraints
        // set above when the effect clones it.
        Sync()
    }

    @Composable
    private fun Sync() {
        // SideEffect runs after each applied composition, and remember reuses one sync object
        // until scope or appliedSetsChannel changes.
        SideEffect(
            effect = remember(scope, appliedSetsChannel) {
                MultiLinesConstraintSetSync(
                    scope = scope,
                    lastLayoutSet = layoutSet,
                    lastContentSet = contentSet,
                    appliedSetsChannel = appliedSetsChannel,
                )
            }
        )
    }
}
