/*
 * Builds the composable content of an error screen laid out with ConstraintLayout: it records that
 * content ran, sets the composition source once, resets the scope and pins one Column to the
 * parent's center. The Column stacks an icon above a centered message. After each composition a
 * remembered update runs as a SideEffect, snapshotting the scope's constraints into the channel or
 * the two states. The scope must be reset and the ref created before children are constrained, and
 * the snapshot must be taken only after they are.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.windowactuators.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the error screen's constraint layout: an exclamation icon
 * above a centered error message.
 */
private fun ErrorScreenConstraintLayoutContent(
    latestContent: MutableState<Unit?>,
    compositionSourceState: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    updateChannel: Channel<RawConstraintSet>,
    constraintSetForCompose: MutableState<RawConstraintSet?>,
    latestConstraintSet: MutableState<RawConstraintSet?>,
): @Composable () -> Unit = {
    latestContent.value = Unit
    // Mark the composition as sourced from the content unless the source is already known.
    if (compositionSourceState.value == CompositionSource.Unknown) {
        // Only an Unknown source is overwritten, so a source set earlier survives recompositions.
        compositionSourceState.value = CompositionSource.Content
    }
    scope.reset()
    val parentRef = scope.createRef()
    Column(
        with(scope) { Modifier.constrainAs(parentRef) { centerTo(parent) } },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The icon is centered on its own, although the Column aligns children to the start.
        PelneTroIcon(
            icon = Icons.EXCLAMATION_CIRCLE,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(MainTheme.dimens.spacing64)
                .width(MainTheme.dimens.spacing64),
        )
        // The horizontal padding narrows the text, and TextAlign.Center centers each line within
        // that width.
        PelneTroLabelLargeText(
            modifier = Modifier.padding(
                top = MainTheme.dimens.spacing24,
                start = MainTheme.dimens.spacing64,
                end = MainTheme.dimens.spacing64
            ),
            textAlign = TextAlign.Center,
            text = stringResource(R.string.some_error)
        )
    }
    /**
     * Here, we use [SideEffect] to commit the constraint set after composition.
     */
    val update = remember(scope, updateChannel) {
        // Only scope and channel are keys, so the two states captured here stay in use until one
        // of those keys changes.
        ErrorScreenConstraintSetUpdate(
            scope,
            updateChannel,
            constraintSetForCompose,
            latestConstraintSet
        )
    }
    SideEffect(update)
}
