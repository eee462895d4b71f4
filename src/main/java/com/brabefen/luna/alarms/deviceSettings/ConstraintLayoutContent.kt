/*
 * Builds a screen for choosing one option for a device inside a ConstraintLayout scope. The screen
 * has a title and a radio list in a top-aligned column, plus a button dock pinned to the parent's
 * bottom. Each pass writes recomposite and source, then resets the scope and creates references
 * before any constraints are declared. Selection lives in selectedIndex, which the radio items and
 * PrimaryButtonContent share. After each composition, a remembered ConstraintSetSync snapshots the
 * scope's constraints into constraintSet and appliedSet, or into the channel.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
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
import com.brabefen.luna.alarms.model.AlarmDevice
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

@Composable
fun ConstraintLayoutContent(
    recomposite: MutableState<Unit>,
    source: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<RawConstraintSet>,
    constraintSet: MutableState<RawConstraintSet?>,
    appliedSet: MutableState<RawConstraintSet?>,
    isLoading: MutableState<Boolean>,
    title: String,
    options: List<Pair<String, Int>>,
    onOptionSelect: (Int) -> Unit,
    selectedIndex: MutableIntState,
    index: Int,
    onSelect: (AlarmDevice, Int) -> Unit,
    device: AlarmDevice,
    dirty: MutableState<Boolean>,
    applied: MutableState<Boolean>,
) {
    // The value is always Unit, so whether this assignment invalidates readers depends on the
    // policy the state was created with.
    recomposite.value = Unit
    // Only an Unknown source becomes Content; any other source already set is left as it is.
    if (source.value == CompositionSource.Unknown) {
        source.value = CompositionSource.Content
    }

    //region content
    // reset before creating content
    scope.reset()
    // scope.reset() above clears earlier references and constraints, so each pass builds the ref
    // and its constraints from an empty scope.
    val button = scope.createRef()
    val margin = MainTheme.dimens.spacing16

    //loading
    if (isLoading.value == true) {
        // The spinner is composed in addition to the list and the dock, which are still composed
        // below.
        PelneTroProgressSpinnerModal(stringResource(R.string.loading_dots))
    }

    // container top
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // title
        PelneTroParagraphMediumText(Modifier.padding(MainTheme.dimens.spacing16), text = title)

        // list of radio items
        options.forEach {
            // Each pair is (label, index). The index, not the list position, is compared with the
            // current selection and passed to the click handler.
            val option = it.first
            val i = it.second
            // option
            PelneTroRadioItem(
                title = option,
                selected = i == getCurrentSelection(selectedIndex),
                onClick = remember(i, onOptionSelect) {
                    // Remembered per index and callback so the handler object stays stable across
                    // recompositions. selectedIndex is not a key, so a different state object
                    // passed later is not picked up.
                    RadioItemClick(
                        index = i,
                        onOptionSelect = onOptionSelect,
                        selectedIndex = selectedIndex
                    )
                }
            )
        }
    }

    // button dock
    PelneTroButtonDock(
        modifier = with(scope) {
            // Top and bottom both link to parent.bottom with verticalBias 1f, so the dock sits on
            // the parent's bottom edge, with margins on start and end only.
            Modifier.constrainAs(button) {
                linkTo(
                    top = parent.bottom,
                    bottom = parent.bottom,
                    start = parent.start,
                    end = parent.end,
                    startMargin = margin,
                    endMargin = margin,
                    verticalBias = 1f
                )
            }
        },
        button = {
            PrimaryButtonContent(
                index = index,
                onSelect = onSelect,
                device = device,
                selectedIndex = selectedIndex,
                isLoading = isLoading,
                dirty = dirty,
                applied = applied
            ).Content()
        }
    )

    //endregion

    //region constraint set
    val cs = remember(scope, channel) {
        // Keyed on scope and channel only. constraintSet and appliedSet are captured when the
        // object is first created.
        ConstraintSetSync(
            scope, constraintSet, appliedSet, channel
        )
    }
    // Runs after every successful composition, so each recomposition of this content takes a fresh
    // snapshot of the scope.
    SideEffect(effect = cs)
    //endregion
}
