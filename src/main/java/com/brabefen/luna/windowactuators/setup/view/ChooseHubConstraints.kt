/*
 * Lays out the choose-hub body inside a ConstraintLayout: a lazy list of hubs and a button dock
 * pinned to the bottom. The list's constraints are built by HubListConstraint from the dock's
 * reference, and its items by LazyColumnBuilder from the hubs, the selection and the selection
 * callback.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.pelnetro.design.composables.button.PelneTroButtonDock

/** The choose-hub body: the user's hubs (only online ones selectable) above the continue button. */
@Composable
internal fun ConstraintLayoutScope.ChooseHubConstraints(
    hubs: List<WASystemData>,
    selectedHub: WASystemData?,
    onHubSelected: (WASystemData) -> Unit,
    onQuit: () -> Unit,
) {
    // Both references come from the same scope, so the list can be constrained against the dock.
    val (list, dock) = createRefs()
    LazyColumn(
        modifier = Modifier.constrainAs(list, HubListConstraint(dock)),
        content = LazyColumnBuilder(hubs, this, list, selectedHub, onHubSelected),
    )
    // Bottom, start and end are all linked to the parent, which pins the dock to the bottom,
    // centred horizontally.
    PelneTroButtonDock(modifier = Modifier.constrainAs(dock) {
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }) {
        // The primary button is built from the current selection, together with the quit action.
        PrimaryButtonContent(selectedHub, onQuit).PrimaryButton()
    }
}
