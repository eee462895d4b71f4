/*
 * Builds the security area picker inside a constraint layout: a padded, full-width title pinned to
 * the parent's top, with a LazyColumn of areas constrained under it. Each composition writes the
 * recompose trigger, moves an Unknown composition source to Content and resets the scope before
 * creating fresh refs. A SecurityAreaListConstraintSetAction registered as a SideEffect then
 * snapshots the constraints once the composition commits. The first and last sets and the channel
 * are shared with that action.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the security area list's constraint layout: a title above
 * the list of selectable areas.
 */
class SecurityAreaListContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val contentSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val constraintChannel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val areas: List<SecurityArea>,
    private val onSelect: (SecurityArea) -> Unit,
    private val selectedArea: MutableState<SecurityArea>
) : @Composable() () -> Unit {

    @Composable
    override fun invoke() {
        recomposeTrigger.value = Unit
        // The source changes only while it is Unknown; a value already set elsewhere is kept.
        if (contentSource.value == CompositionSource.Unknown) {
            contentSource.value = CompositionSource.Content
        }
        // Resetting first keeps refs and constraints from the previous pass out of this one.
        constraintScope.reset()
        val (titleRef, listRef) = constraintScope.createRefs()
        // ParentTopConstraint is remembered once, so every recomposition reuses the same object.
        PelneTroParagraphMediumText(
            text = stringResource(R.string.security_group_selector_title),
            modifier = constraintScope.constrainAs(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        top = MainTheme.dimens.spacing28,
                        bottom = MainTheme.dimens.spacing20
                    )
                    .padding(
                        horizontal = MainTheme.dimens.spacing16
                    ), titleRef, remember { ParentTopConstraint }
            )
        )
        // The list's constraint is keyed on titleRef and is rebuilt only when that ref instance
        // changes.
        LazyColumn(modifier = constraintScope.constrainAs(
            Modifier,
            listRef,
            remember(titleRef) { ReferenceBottomConstraint(titleRef) }
        ), content = remember(areas, onSelect) {
            // Keyed on areas and onSelect only; selectedArea is the same MutableState object each
            // time, so the items read its current value.
            SecurityAreaListItems(areas, onSelect, selectedArea)
        })
        // The action is created once per scope and channel and runs after every committed
        // composition.
        SideEffect(
            remember(constraintScope, constraintChannel) {
                SecurityAreaListConstraintSetAction(
                    constraintScope,
                    firstSet,
                    lastSet,
                    constraintChannel
                )
            }
        )
    }
}
