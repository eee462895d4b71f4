/*
 * Shows the remote groups of one window-actuator remote and lets a super user pick a group to
 * assign to a row. The view model's viewState flow feeds a LaunchedEffect, which passes each
 * result to a helper. A list result is copied into saveable screen state. An assign result raises
 * a success or failure banner after a short delay. Tapping a row stores a GroupPosition on the
 * view model and navigates to the selection route. The list is reloaded on every resume, and the
 * view model is reset when the screen leaves composition.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.RemoteGroupManagementViewModel
import com.brabefen.luna.windowactuators.model.RemoteSettingGroupInfo
import com.brabefen.luna.windowactuators.model.group.AssignGroupError
import com.brabefen.luna.windowactuators.model.setup.WaSystemUserType
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shortens the generic arguments of ViewModelResult in the handler signatures below.
 */
private typealias ViewState = RemoteGroupManagementViewModel.ViewState
private val logger: Logger = LoggerFactory.getLogger("RemoteGroupListScreen")

@Composable
fun RemoteGroupListScreen(
    color: Int,
    model: RemoteGroupManagementViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    onBack: () -> Unit = {},
    onNavigateToRemoteSetting: () -> Unit,
    label: (Int) -> String = { "" }
) {
    val scope = rememberCoroutineScope()

    // Banner flags use plain remember, so they start false after recreation; tapping a banner sets
    // its flag back to false.
    val isVisibleSuccess = remember { mutableStateOf(false) }
    val isVisibleFailed = remember { mutableStateOf(false) }

    // Holds the label of the last selected position; it is used both in the navigation route and
    // in both banner messages.
    val groupName = rememberSaveable {
        mutableStateOf("")
    }

    val viewState = model.viewState.collectAsState()

    // Filled only by handleSuccess from RemoteGroupListData; until then the list is empty and only
    // the header text shows.
    val groupList = rememberSaveable {
        mutableStateOf(listOf<RemoteSettingGroupInfo>())
    }

    val remoteName = rememberSaveable {
        mutableStateOf("")
    }

    // Defaults to USER, so the cog icon and row clicks stay off until the list data says
    // otherwise.
    val userType = rememberSaveable {
        mutableStateOf(WaSystemUserType.USER)
    }

    // The position arrives already shifted by GroupSelectAction (index + 2), so the first row asks
    // label(2). The second argument is the linked group's ID, or null when the row has none, and
    // it becomes the third GroupPosition field.
    val onSelectAction: (position: Int, groupName:String?, remoteGroupId: String) -> Unit = { position, name: String?, groupId ->
        groupName.value = label(position)

        model.currentGroupPosition = RemoteGroupManagementViewModel.GroupPosition(groupName.value, groupId, name)
        controller.navigate("SELECT_GROUP_LIST/${groupName.value}")
    }

    val resultPadding: @Composable (padding: PaddingValues) -> Unit = { padding ->
        val modifier = Modifier.padding(padding)
        showGroupList(
            modifier = modifier,
            list = groupList.value,
            type = userType.value,
            onSelect = onSelectAction
        )
    }

    // Reloading on resume refreshes the list after returning from the group selection screen.
    DisposableEffectWithLifecycle(
        onResumed = {
            model.getRemoteGroupListData()
        }
    )

    // Restarts only when the collected value changes, so one result is handled once per emission
    // rather than on every recomposition.
    LaunchedEffect(viewState.value) {
        when (val result = viewState.value) {
            is ViewModelResult.Processing -> handleProcessing(result)
            is ViewModelResult.Success -> handleSuccess(
                scope,
                remoteName, groupList,
                userType,
                isVisibleSuccess, result
            )
            is ViewModelResult.Failure -> handleFailure(
                scope,
                isVisibleFailed, result
            )
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            //Main Content
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = remoteName.value,
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = onBack,
                        rightIcon = if (userType.value == WaSystemUserType.SUPER_USER) Icons.COG.resId else null,
                        onTrailingClick = onNavigateToRemoteSetting
                    )
                },
                content = { resultPadding(it) }
            )
        }

        // The banners are placed after the Scaffold inside the theme, so they draw over the screen
        // content.
        val message = stringResource(R.string.assign_group_res_banner_msg, groupName.value)
        PelneTroPositiveBanner(
            isVisible = isVisibleSuccess.value, backgroundColor = Color(color),
            showIcon = true, message = message,
            onClick = { isVisibleSuccess.value = false }
        )

        val failedMsg = stringResource(R.string.assign_group_res_failed_msg, groupName.value)
        PelneTroNegativeBanner(
            isVisible = isVisibleFailed.value, backgroundColor = Color(color),
            showIcon = true, message = failedMsg,
            onClick = { isVisibleFailed.value = false }
        )
    }

    // Resetting the view model on dispose keeps a stale result from replaying the next time the
    // screen is entered.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("RemoteGroupListScreen leave composition")
            model.reset()
        }
    }
}

@Composable
fun showGroupList(
    modifier: Modifier,
    list: List<RemoteSettingGroupInfo>,
    type: WaSystemUserType,
    onSelect : (position: Int, groupName:String?, remoteGroupId: String) -> Unit
){
    LazyColumn(modifier = modifier.fillMaxSize()) {
        item {
            PelneTroParagraphMediumText(text = stringResource(id = R.string.step_description_assign_single_group))
        }
        // Icons for the first three rows. For example, index 0 gets GROUP_2 and index 2 gets
        // GROUP_4, while index 3 and beyond fall back to GROUP_1.
        val positionList = listOf(Icons.DEVICE_WA_REMOTE_GROUP_2, Icons.DEVICE_WA_REMOTE_GROUP_3, Icons.DEVICE_WA_REMOTE_GROUP_4)

        // The header item above is added even when the list is empty.
        if(list.isNotEmpty()){
            itemsIndexed(list) { ran, remoteGroup ->
                val name = retrieveGroupName(remoteGroup)
                val icon = if(ran < positionList.count()) positionList[ran] else Icons.DEVICE_WA_REMOTE_GROUP_1
                // Only super users get a click action. It is remembered per callback, index and
                // group, so the list item keeps the same action object across recompositions.
                val action = if(type == WaSystemUserType.SUPER_USER ) remember(onSelect, ran, remoteGroup) { GroupSelectAction(onSelect, ran, remoteGroup) } else null
                PelneTroLargeIconListItem(
                    title = name,
                    icon = icon,
                    onClick = action
                )
            }
        }
    }
}

/**
 * Processing only logs; nothing on screen changes while loading.
 */
private fun handleProcessing(processing: ViewModelResult.Processing<ViewState>) {
    logger.debug("Processing in RemoteGroupListScreen")
}

private fun handleSuccess(
    scope: CoroutineScope,
    remoteName: MutableState<String>,
    groupList: MutableState<List<RemoteSettingGroupInfo>>,
    userType: MutableState<WaSystemUserType>,
    isVisibleSuccess: MutableState<Boolean>,
    success: ViewModelResult.Success<ViewState>
) {
    // Only the list data and assign-success states change the UI; any other success value is just
    // logged.
    when (val viewState = success.value) {
        is RemoteGroupManagementViewModel.ViewState.RemoteGroupListData -> {
            remoteName.value = viewState.remoteName
            groupList.value = viewState.remoteGroups
            userType.value = viewState.userType
        }
        is RemoteGroupManagementViewModel.ViewState.AssignGroupSuccess -> {
            // The 300 ms wait runs in the screen's composition scope, so it is cancelled if the
            // screen leaves before the banner shows.
            scope.launch {
                delay(300L)
                isVisibleSuccess.value = true
            }
        }
        else -> logger.debug("viewState success with no process in RemoteGroupListScreen")
    }
}

private fun handleFailure(
    scope: CoroutineScope,
    isVisibleFailed: MutableState<Boolean>,
    failure: ViewModelResult.Failure<ViewState>
) {
    // Only an AssignGroupError raises the failure banner; other causes are logged and leave the
    // screen unchanged.
    if (failure.cause is AssignGroupError) {
        logger.warn("viewState failure with AssignGroupError in RemoteGroupListScreen")
        scope.launch {
            delay(300L)
            isVisibleFailed.value = true
        }
    } else {
        logger.warn("viewState failure with no tag in RemoteGroupListScreen")
    }
}

/**
 * A remote group with no linked group shows the "no assigned group" string instead of a name.
 */
@Composable
private fun retrieveGroupName(remoteGroup: RemoteSettingGroupInfo) : String
        = remoteGroup.linkedGroup?.groupName ?: stringResource(R.string.no_assigned_group_name)

/**
 * Implements the function type directly, so one object carries the listener, index and group into
 * the list item's onClick.
 */
private class GroupSelectAction(
    private val selectListener: (position: Int, groupName:String?, remoteGroupId: String) -> Unit,
    private val index: Int,
    private val info: RemoteSettingGroupInfo
) : () -> Unit {

    override fun invoke() {
        // add number of fixed item
        val position = index + 2
        // The linked group's ID, not its name, fills the groupName parameter, and it is null when
        // nothing is linked.
        selectListener(position, info.linkedGroup?.groupID, info.remoteGroupID)
    }
}
