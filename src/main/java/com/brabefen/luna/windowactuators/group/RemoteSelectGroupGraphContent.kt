/*
 * Builds the group selection destination: RemoteSelectGroupListScreen is titled with the group
 * name from the route argument and gets a callback that opens group creation.
 */
package com.brabefen.luna.windowactuators.group

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.windowactuators.group.view.RemoteSelectGroupListScreen

internal class RemoteSelectGroupGraphContent(
    private val activity: RemoteGroupManagementActivity,
    private val controller: NavHostController
) {

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun RemoteSelectGroupContent(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // Null when the entry carries no arguments or lacks the key; the title then falls back to
        // an empty string.
        val groupListName = entry.arguments?.getString("wa_remote_group_name")
        // Uses the activity's groupListLauncher, so a completed group creation makes the activity
        // reload the group list; remembered per activity so the callback is reused across
        // recompositions.
        val createNewGroup = remember(activity) { { activity.groupListLauncher.launch(NewWindowGroupActivity.createIntent(activity, activity.systemId, activity.houseId)) } }

        RemoteSelectGroupListScreen(
            model = viewModel,
            controller = controller,
            title = groupListName ?: "",
            onCreateNewGroup = createNewGroup
        )
    }
}
