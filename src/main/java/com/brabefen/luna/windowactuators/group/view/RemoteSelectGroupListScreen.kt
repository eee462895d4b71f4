/*
 * Shows a list of groups for the user to pick one and assign a remote to it, driven by the view
 * model's viewState flow. On entry the screen asks the view model for the current group position.
 * A GroupInfo state then triggers a request for the group list, and a GroupListData state fills
 * the radio list and preselects an index. Tapping an item changes only the local selection; the
 * dock button passes the chosen group id to assignRemoteGroup. The screen pops itself from the
 * back stack on assign success or on an AssignGroupError.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.group.viewmodel.RemoteGroupManagementViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.brabefen.luna.windowactuators.model.group.AssignGroupError
import com.brabefen.luna.windowactuators.model.group.GetGroupError
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import androidx.compose.foundation.layout.height
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * Used only to trace view states this screen does not act on, and failures reported by the view
 * model.
 */
private val logger = LoggerFactory.getLogger("RemoteSelectGroupListScreen")

/**
 * Navigation is wired here: the top bar back arrow and a finished assignment both call
 * popBackStack on the same controller, and creating a group is handed to the caller.
 */
@Composable
fun RemoteSelectGroupListScreen(
    model: RemoteGroupManagementViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    title: String = "",
    onCreateNewGroup: () -> Unit = { },
) {

    // Keyed on Unit, so the lookup runs once when the screen enters composition and not on each
    // recomposition; its GroupInfo result is what starts the list load in Content.
    LaunchedEffect(Unit) {
        model.getCurrentGroupPosition()
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { SettingTopBar(title) { controller.popBackStack() } }
            ) { padding ->
                Content(
                    modifier = Modifier.padding(padding),
                    model = model,
                    onGroupSelected = { groupId -> model.assignRemoteGroup(groupId) },
                    onCreateNewGroup = onCreateNewGroup,
                    onAssignComplete = { controller.popBackStack() }
                )
            }
        }
    }
}

/**
 * Converts each viewState value into local Compose state and draws one of three layouts: a loading
 * spinner, the group list with an assign button, or an empty hint with a create button.
 */
@Composable
private fun Content(
    modifier: Modifier,
    model: RemoteGroupManagementViewModel,
    onGroupSelected: (String?) -> Unit,
    onCreateNewGroup: () -> Unit,
    onAssignComplete: () -> Unit
) {
    val viewState = model.viewState.collectAsState()
    var groups by remember { mutableStateOf(listOf<WindowActuatorGroup>()) }
    var isAssigning by remember { mutableStateOf(false) }
    // -1 means no item is selected, because no list index ever equals it.
    var selection by remember { mutableStateOf(-1) }
    var groupId by remember { mutableStateOf<String?>(null) }

    // Starts true so the spinner shows from the first frame until list data or a GetGroupError
    // arrives.
    var isLoading by remember { mutableStateOf(true) }

    // The effect restarts whenever a new state value is collected, so each emission is handled
    // once; re-emitting an equal value does not run it again.
    LaunchedEffect(viewState.value) {
        when (val result = viewState.value) {
            is ViewModelResult.Success -> when (val vs = result.value) {
                is RemoteGroupManagementViewModel.ViewState.GroupInfo -> {
                    groupId = vs.groupInfo?.groupId
                    // This is the second step of the chain: list data is requested only after the
                    // current group info has arrived.
                    model.getGroupListData()
                }
                is RemoteGroupManagementViewModel.ViewState.GroupListData -> {
                    isLoading = false
                    groups = vs.groups
                    // The index is used directly against groups; a value of -1 or past the end
                    // leaves every radio item unselected.
                    selection = vs.currentSelection
                }
                is RemoteGroupManagementViewModel.ViewState.AssignGroupSuccess -> {
                    isAssigning = false
                    onAssignComplete.invoke()
                }
                else -> {
                    logger.debug("viewState success with no data in RemoteSelectGroupListScreen")
                }
            }
            is ViewModelResult.Processing -> {
                // These string tags must match the ones the view model attaches to its Processing
                // results, otherwise the spinner flags never change.
                when (result.tag) {
                    "assign_remote_group" -> {
                        isAssigning = true
                    }
                    "get_group_list" -> {
                        isLoading = true
                    }
                    else -> {
                        logger.debug("handleProcessing in RemoteSelectGroupListScreen no process")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                // The failure is dispatched on the type of its cause. An assign failure closes the
                // screen just like success. A list failure only hides the spinner, so with no list
                // loaded yet the empty-group hint appears.
                when(result.cause) {
                    is AssignGroupError -> {
                        isAssigning = false
                        onAssignComplete.invoke()
                    }
                    is GetGroupError -> {
                        isLoading = false
                    }
                    else -> {
                        logger.debug("viewState failure with no tag in RemoteSelectGroupListScreen")
                    }
                }

            }
        }
    }

    val dimens = MainTheme.dimens

    // While loading, a centred spinner replaces the whole layout, so neither the list nor the
    // buttons can be used.
    if (isLoading) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ProgressSpinnerModalDefaultText()
        }
    } else {
        ConstraintLayout(
            modifier = modifier
                .fillMaxSize()
                .padding(top = dimens.spacing16)
        ) {
            // Both branches share these two references: the content sits at the top and the button
            // dock at the bottom.
            val (contentRef, buttonRef) = createRefs()

            if (groups.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.constrainAs(contentRef) {
                        width = Dimension.fillToConstraints
                        // Combined with the bottom link to the dock, fillToConstraints sizes the
                        // list to the space between the top and the dock, so long lists scroll
                        // instead of running under the buttons.
                        height = Dimension.fillToConstraints
                        top.linkTo(parent.top)
                        bottom.linkTo(buttonRef.top, margin = dimens.spacing16)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    },
                    content = {
                        groups.forEachIndexed { idx, item ->
                            item {
                                PelneTroRadioItem(
                                    modifier = Modifier.height(56.dp),
                                    text = item.groupName,
                                    isSelected = idx == selection,
                                    onClick = { selection = idx }
                                )
                            }
                        }
                    }
                )

                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(buttonRef) {
                        width = Dimension.fillToConstraints
                        height = Dimension.wrapContent
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    }
                ) {
                    // With selection -1, getOrNull returns null, so the name is "" and the button
                    // label is the format string with an empty name.
                    val selectedName = groups.getOrNull(selection)?.groupName ?: ""
                    val text = String.format(stringResource(id = R.string.select_group_btn), selectedName)
                    PelneTroSecondaryButton(
                        text = text,
                        onClick = { onGroupSelected(groups.getOrNull(selection)?.groupId) },
                        modifier = Modifier.fillMaxWidth().testTag("testAssignActuatorGroup"),
                    )
                }
            } else {
                // Shown whenever the list is empty, whether the view model sent no groups or
                // loading failed before any list arrived.
                val text = stringResource(id = R.string.no_group_available_hint)
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .padding(horizontal = dimens.spacing16)
                        .constrainAs(contentRef) {
                            width = Dimension.fillToConstraints
                            height = Dimension.wrapContent
                            top.linkTo(parent.top)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                        },
                    text = text,
                    textAlign = TextAlign.Center
                )

                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(buttonRef) {
                        width = Dimension.fillToConstraints
                        height = Dimension.wrapContent
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    }
                ) {

                    PelneTroPrimaryButton(

                        text = stringResource(id = R.string.create_a_group_btn),
                        onClick = { onCreateNewGroup.invoke() },
                        modifier = Modifier
                            .fillMaxWidth(),
                    )
                }
            }

            // Drawn inside the layout and over it while an assignment is in progress; it is
            // cleared by AssignGroupSuccess or an AssignGroupError.
            if(isAssigning) {
                PelneTroProgressSpinnerModal(
                    spinnerTitle = stringResource(id = R.string.loading)
                )
            }
        }
    }
}

/**
 * Top bar with a left-arrow navigation icon that calls onBack; a null title is shown as an empty
 * string.
 */
@Composable
private fun SettingTopBar(
    title: String?,
    onBack: () -> Unit
) {
    PelneTroTopBar(
        title = title?: "",
        iconId = Icons.ARROW_LEFT.resId,
        onNavClick = onBack
    )
}
