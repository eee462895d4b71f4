/*
 * Builds the error screen inside a constraint layout: a centered column holding an error icon and
 * a message, constrained against a retry button dock at the bottom. Each composition writes the
 * recompose trigger, and marks the composition source as Content while it is still Unknown. It
 * then resets the scope, creates fresh refs and lays out both children. Last, it registers an
 * ErrorScreenConstraintSetAction as a SideEffect, which captures the constraints once the
 * composition commits. The first and last sets and the channel are shared with that action.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the error screen's constraint layout: an error icon with a message
 * above a button dock.
 */
internal class ErrorScreenContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val contentSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val constraintChannel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val onRetry: () -> Unit
) : @Composable() () -> Unit {

    @Composable
    override fun invoke() {
        recomposeTrigger.value = Unit
        // Only a source still at Unknown is changed; any other value set elsewhere is left as it
        // is.
        if (contentSource.value == CompositionSource.Unknown) {
            contentSource.value = CompositionSource.Content
        }
        // Clears the previous pass's refs and constraints, so each recomposition builds the same
        // two refs from scratch.
        constraintScope.reset()
        val (contentRef, dockRef) = constraintScope.createRefs()
        Column(
            modifier = with(constraintScope) {
                // The constraint object is keyed on dockRef, so it is rebuilt only when a
                // different ref instance is created.
                Modifier.constrainAs(contentRef, remember(dockRef) { ConstrainBelowReference(dockRef) })
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PelneTroIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE,
                tint = MainTheme.colors.error
            )
            // The same resource string serves as the visible text and as its accessibility
            // description.
            val errorMessage = stringResource(R.string.error_message)
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .semantics { contentDescription = errorMessage }
                    .padding(horizontal = MainTheme.dimens.spacing16)
                    .padding(top = MainTheme.dimens.spacing96),
                text = errorMessage,
                textAlign = TextAlign.Center
            )
        }
        // This constraint is remembered without keys, so one ConstrainBottomToParent instance
        // serves every recomposition.
        PelneTroButtonDock(
            with(constraintScope) { Modifier.constrainAs(dockRef, remember { ConstrainBottomToParent() }) },
            button = ErrorRetryButton(onRetry)
        )
        // SideEffect runs after the composition is applied, so the action sees the constraints
        // declared above. The action is remembered per scope and channel, so firstSet and lastSet
        // come from the call that created it.
        SideEffect(
            remember(constraintScope, constraintChannel) {
                ErrorScreenConstraintSetAction(
                    constraintScope,
                    firstSet,
                    lastSet,
                    constraintChannel
                )
            }
        )
    }
}
