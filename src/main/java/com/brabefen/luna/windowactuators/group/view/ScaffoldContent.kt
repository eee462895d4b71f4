/*
 * Builds the screen scaffold: a top bar whose back action pops the navigation stack, and a body
 * that gets the scaffold's inner padding so it is not drawn under the bar. The body's callbacks
 * send group assignment to the view model, group creation to the caller's onCreateGroup, and group
 * control to navigateUp.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.brabefen.luna.windowactuators.group.viewmodel.RemoteGroupManagementViewModel
import org.slf4j.LoggerFactory

/**
 * One file-level logger serves every instance; its debug lines only mark when the assign and
 * create callbacks fire.
 */
private val logger = LoggerFactory.getLogger("RemoteGroupManagementActivity")

internal class ScaffoldContent(
    private val title: String,
    private val navController: NavController,
    private val viewModel: RemoteGroupManagementViewModel,
    private val onCreateGroup: () -> Unit
) {
    @Composable
    fun content() {
        return Scaffold(
            topBar = {
                SettingTopBar(
                    title = title,
                    onBack = { navController.popBackStack() }
                )
            },
            content = { paddingValues ->
                Content(
                    modifier = Modifier.padding(paddingValues),
                    viewModel = viewModel,
                    onAssignGroup = { groupdId ->
                        logger.debug("Assign group process")
                        if (groupdId != null) {
                            // A non-null id links that group to the remote; null takes the unlink
                            // path instead.
                            viewModel.linkGroupToRemote(groupdId)
                        } else {
                            viewModel.unlinkGroupToRemote()
                        }
                    },
                    onCreateGroup = {
                        logger.debug("create window actuator group")
                        onCreateGroup()
                    },
                    onGoToGroupControl = {
                        navController.navigateUp()
                    }
                )
            }
        )
    }
}
