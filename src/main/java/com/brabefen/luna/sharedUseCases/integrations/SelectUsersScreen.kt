/*
 * Renders a screen where the user ticks which integration users to connect, and swaps the whole
 * screen based on the view-model result. It shows a progress screen while processing and an error
 * screen on failure. In every other case, including a null or Success result, it shows the
 * selection list. The selection lives in a MutableState list that starts as connectedUsers, and
 * the helpers below read and write it so Compose redraws the checkboxes and the continue button.
 * On continue, the chosen users are reduced to their ids for onConnect, and a Success result then
 * triggers onConnectSuccess.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun SelectUsersScreen(
    instructions: String,
    onNavigateBack: () -> Unit,
    finishActivity: () -> Unit,
    onConnectSuccess: () -> Unit,
    onConnect: (List<String>) -> Unit,
    allUsers: List<IntegrationUser>,
    connectedUsers: List<IntegrationUser>,
    result: ViewModelResult<*>?,
    onTryAgain: () -> Unit
) {
    // Uses remember rather than rememberSaveable, so the flag survives recomposition but not a
    // configuration change.
    val showDialog = remember { mutableStateOf(false) }

    // Keyed on result, so the effect reruns only when a different result value arrives, and
    // recomposing with the same Success does not call onConnectSuccess again.
    LaunchedEffect(result) {
        if (result is ViewModelResult.Success<*>) {
            onConnectSuccess()
        }
    }

    // The dialog is emitted alongside whichever branch the when below picks, so it can appear over
    // the error screen that opened it.
    if (isDialogShown(showDialog)) {
        // Confirming clears the flag and then finishes the activity; dismissing only clears it and
        // leaves the current screen as it was.
        PelneTroAlertDialog(
            title = stringResource(R.string.luna_integrations_connect_leave_title),
            text = stringResource(R.string.luna_integrations_connect_leave_message),
            onConfirm = { dismissAndFinish(finishActivity, showDialog) },
            confirmButtonText = stringResource(R.string.ui_alert_yes),
            onDismiss = { hideDialog(showDialog) },
            dismissButtonText = stringResource(R.string.luna_alert_no)
        )
    }

    when (result) {
        is ViewModelResult.Processing<*> -> {
            ProgressScreen(stringResource(R.string.luna_ConnectUser_loading_tittle),
                stringResource(R.string.luna_ConnectUser_loading_message), false)
        }
        is ViewModelResult.Failure<*> -> {
            // Retrying is left to the caller, while the secondary button only raises the leave
            // dialog.
            ErrorScreen(title = stringResource(R.string.luna_ConnectUser_error_tittle),
                description = stringResource(R.string.luna_ConnectUser_error_message),
                primaryButtonText = stringResource(R.string.ui_error_try_again),
                onPrimaryButtonClick = onTryAgain,
                onSecondaryButtonClick = { showDialog(showDialog)})
        }
        else -> {
            // The content works on IntegrationUser objects, and only here are they turned into id
            // strings, in selection order, for onConnect.
            SelectUsersScreenContent(allUsers, connectedUsers, instructions, onNavigateBack, onConnect = { users ->
                onConnect(users.map { it.id })
            })
        }
    }
}

fun isDialogShown(showDialog: MutableState<Boolean>) = showDialog.value
/**
 * Every dialog helper goes through this one write, so each change schedules recomposition of
 * whatever reads showDialog.
 */
fun setDialogVisible(showDialog: MutableState<Boolean>, isVisible: Boolean) {
    showDialog.value = isVisible
}

fun hideDialog(showDialog: MutableState<Boolean>) = setDialogVisible(showDialog, false)
fun dismissAndFinish(finishActivity: () -> Unit, showDialog: MutableState<Boolean>) {
    setDialogVisible(showDialog, false)
    finishActivity()
}
fun showDialog(showDialog: MutableState<Boolean>) = setDialogVisible(showDialog, true)

@Composable
fun SelectUsersScreenContent(
    allUsers: List<IntegrationUser>,
    connectedUsers: List<IntegrationUser>,
    instructions: String,
    onNavigateBack: () -> Unit,
    onConnect: (List<IntegrationUser>) -> Unit
) {
    // Keyed on allUsers, so a new allUsers list resets the selection to connectedUsers and drops
    // any ticks. A changed connectedUsers with the same allUsers keeps the current selection.
    val selectedUsers = remember(allUsers) { mutableStateOf(connectedUsers) }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.luna_consent_se_connect),
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onLeftIconClick = onNavigateBack
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // Enabled only while at least one user is selected, so this button never
                        // passes an empty list to onConnect.
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.xd_ui_continue),
                            enabled = getUsers(selectedUsers).isNotEmpty(),
                            onClick = { confirmSelection(onConnect, selectedUsers) }
                        )
                    }
                }
            ) { paddingValue ->
                LazyColumn    (modifier = Modifier.padding(paddingValue)) {
                    // Passes the LazyColumn receiver explicitly so the list can be built by a
                    // plain, non-composable function.
                    buildUserList(allUsers, instructions, selectedUsers, this)
                }
            }
        }
    }
}

fun buildUserList(
    allUsers: List<IntegrationUser>,
    instructions: String,
    selectedUsers: MutableState<List<IntegrationUser>>,
    lazyListScope: LazyListScope
) {
    // The first row holds the instructions text between fixed spacers, ahead of any checkbox.
    lazyListScope.item {
        PelneTroVerticalSpacer28()
        PelneTroParagraphMediumText(
            text = instructions, modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16)
        )
        PelneTroVerticalSpacer20()
    }

    // The select-all row is added only for two or more users, so a single user gets just its own
    // row.
    if (allUsers.size > 1) {
        lazyListScope.item {
            PelneTroCheckboxItem(
                name = stringResource(R.string.luna_integrations_select_all),
                checkboxState = if (getUsers(selectedUsers).size == allUsers.size) {
                    CheckboxState.CHECKED
                } else {
                    CheckboxState.UNCHECKED
                },
                onClick = { onCheckAllChanged(allUsers, selectedUsers, it) }
            )
        }
    }

    // Rows are keyed by user id, so ids must be unique within allUsers, because LazyColumn rejects
    // duplicate keys.
    lazyListScope.items(
        allUsers,
        key = { getUserKey(it) }
    ) { user ->
        PelneTroCheckboxItem(
            name = user.name,
            description = stringResource(user.roleStringResourceId),
            checkboxState = if (getUsers(selectedUsers).contains(user)) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
            onClick = { checkboxState ->
                checkboxState.takeIf { it == CheckboxState.CHECKED }?.run {
                    // The click reports the state shown before the tap, so CHECKED means the user
                    // was selected and the first equal element is removed.
                    setUsers(selectedUsers, getUsers(selectedUsers) - user)
                }
                checkboxState.takeIf { it == CheckboxState.UNCHECKED }?.run {
                    // UNCHECKED appends the user, so the selection order follows the order of
                    // taps.
                    setUsers(selectedUsers, getUsers(selectedUsers) + user)
                }
            }
        )
    }
}

fun getUserKey(user: IntegrationUser): Any = user.id

private fun getUsers(selectedUsers: MutableState<List<IntegrationUser>>) = selectedUsers.value

fun setUsers(selectedUsers: MutableState<List<IntegrationUser>>, users: List<IntegrationUser>) {
    selectedUsers.value = users
}

private fun confirmSelection(
    onConnect: (List<IntegrationUser>) -> Unit,
    selectedUsers: MutableState<List<IntegrationUser>>
) {
    // Sends the list exactly as held, including users seeded from connectedUsers that were never
    // tapped.
    onConnect(getUsers(selectedUsers))
}

/**
 * Follows the same before-tap rule as the user rows: UNCHECKED selects every user and CHECKED
 * clears the list. Any other CheckboxState value leaves the selection unchanged.
 */
fun onCheckAllChanged(allUsers: List<IntegrationUser>, selectedUsers: MutableState<List<IntegrationUser>>, it: CheckboxState) {
    it.takeIf { it == CheckboxState.UNCHECKED }?.run {
        setUsers(selectedUsers, allUsers)
    }
    it.takeIf { it == CheckboxState.CHECKED }?.run {
        setUsers(selectedUsers, emptyList())
    }
}
