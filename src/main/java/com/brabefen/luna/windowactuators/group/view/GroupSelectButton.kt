/*
 * Turns the current selection index into a group id when the button is pressed. Both shared states
 * are read inside the click lambda rather than when the button is built, so the id reflects the
 * latest selection.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class GroupSelectButton(
    private val onSelect: (String?) -> Unit,
    private val selection: MutableState<Int>,
    private val groups: MutableState<List<WindowActuatorGroup>>
) {

    @Composable
    fun content() {
        PelneTroPrimaryButton(
            text = stringResource(R.string.remote_group_management_assign_group_btn),
            onClick = {
                // Index 0 means "no group"; the groups follow from index 1 on
                if (selection.value == 0) {
                    onSelect(null)
                } else {
                    // Selection 2 reads groups[1]; a selection above the list size makes this
                    // lookup throw.
                    onSelect(groups.value[selection.value - 1].groupId)
                }
            }
        )
    }
}
