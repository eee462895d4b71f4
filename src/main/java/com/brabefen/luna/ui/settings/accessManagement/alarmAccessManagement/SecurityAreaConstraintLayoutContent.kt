/*
 * Composes a constraint-laid-out section: a title text pinned to the parent's top and a lazy list
 * of security areas constrained by a block built from the title reference. Each run writes the
 * recomposed state and, while the composition source is still unknown, marks it as content. It
 * then rebuilds the scope's references. After the composition is applied, the scope's constraints
 * are snapshotted: the first snapshot seeds firstSet and lastSet, and later snapshots go to the
 * constraintSets channel for its consumer.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

internal class SecurityAreaConstraintLayoutContent(
    private val recomposed: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val constraintSets: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val title: String,
    private val areas: List<SecurityArea>,
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
    private val noneDescription: String,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        recomposed.value = Unit
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        with(scope) {
            // reset() clears references and constraints from the previous pass, so createRefs
            // starts fresh and declarations do not pile up across recompositions.
            reset()

            val (titleRef, listRef) = createRefs()

            Modifier
                .fillMaxWidth()
                .padding(top = MainTheme.dimens.spacing28, bottom = MainTheme.dimens.spacing20)
                .padding(horizontal = MainTheme.dimens.spacing16)
                .constrainAs(titleRef) {
                    top.linkTo(parent.top)
                }.let { modifier ->
                    PelneTroParagraphMediumText(
                        modifier = modifier,
                        text = title,
                    )
                }

            // The list's constraint block is remembered per titleRef, so it is rebuilt only when
            // the title reference changes.
            remember(titleRef) { SecurityAreaConstraintList(titleRef) }
                .let { modifier -> Modifier.constrainAs(listRef, modifier) }
                .let { modifier ->
                    LazyColumn(
                        modifier = modifier,
                        content = remember(areas, onAreaSelected, selectedArea, noneDescription) {
                            SecurityAreaItemsBuilder(areas, onAreaSelected, selectedArea, noneDescription)
                        },
                    )
                }
        }
        // SideEffect runs after a successful composition, so the snapshot holds the constraints
        // declared above.
        SideEffect {
            RawConstraintSet(scope.containerObject.clone()).let { cSet ->
                // Once both sets are known, further sets go to the channel; otherwise both are initialised
                if (this.firstSet.value != null && this.lastSet.value != null) {
                    // trySend never suspends; if the channel cannot take the set, this snapshot is
                    // not delivered.
                    constraintSets.trySend(cSet)
                } else {
                    this.firstSet.value = cSet
                    this.lastSet.value = this.firstSet.value
                }
            }
        }
    }
}
