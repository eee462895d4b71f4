/*
 * Shows a device-setup step where the user ticks which owners from the given users list to attach,
 * then passes the picked users to onContinue. The screen holds one observable list of selected
 * users: the rows read it through isSelected and change it through onGuestToggle. The close icon
 * calls onClose and then opens a quit confirmation, and confirming it calls onDismissSetup. System
 * back presses are swallowed, so the screen is left only through close, Continue or Skip.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter

import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.QuitDeviceSetUpConfirmationDialog
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.model.UserModel
import com.brabefen.luna.utils.capitalized
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun DeviceSetupSelectOwnersScreen(
    users: List<UserModel>,
    onDismissSetup: () -> Unit,
    // navigation callback
    onClose: (() -> Unit)? = null,
    onContinue: ((List<UserModel>) -> Unit),
    type: QuitConfirmationAlertDialog.Type? = null,
) {

    // Remembered, so the selection survives recomposition but starts empty each time the screen
    // enters composition. Snapshot state makes rows recompose on add or remove, and insertion
    // order is selection order, which is the order onContinue receives.
    val selectedUsers = remember { mutableStateListOf<UserModel>() }
    var isQuitPopupVisible by remember { mutableStateOf(false) }

    // The dialog is emitted before and outside MainTheme, so it does not take that theme wrapper.
    if (isQuitPopupVisible) {
        // A non-null type picks the typed dialog. A null type falls through to the generic
        // device-setup quit dialog. Cancelling either one only hides it again.
        type?.let { type ->
            QuitConfirmationAlertDialog.Compose(
                type = type,
                onCancel = { isQuitPopupVisible = false },
                onQuit = onDismissSetup
            )
        } ?: run {
            QuitDeviceSetUpConfirmationDialog(
                onDismissClicked = { isQuitPopupVisible = false },
                onConfirmClicked = onDismissSetup
            )
        }
    }

    // The Continue button sends selectedUsers.toList(), a copy, so later toggles do not change the
    // list already handed to onContinue. The Skip button always sends an empty list, whatever is
    // ticked.
    MainTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.app_name),
                    navIcon = Icons.XMARK.resId,
                    onNavClick = remember(onClose) {
                        {
                            // onClose runs first. The popup is then shown whether or not onClose
                            // was supplied, so a null onClose still leads to the quit dialog.
                            onClose?.invoke()
                            isQuitPopupVisible = true
                        }
                    }
                )
            },
            bottomBar = {
                PelneTroDoubleButtonDock(
                    modifier = Modifier.fillMaxWidth(),
                    primaryButton = {
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.continueKey),
                            onClick = remember(onContinue) { { onContinue(selectedUsers.toList()) } },
                        )
                    },
                    tertiaryButton = {
                        PelneTroTertiaryButton(
                            text = stringResource(R.string.skip_key),
                            onClick = remember(onContinue) { { onContinue(listOf()) } }
                        )
                    }
                )
            },
            content = { innerPadding ->
                val dimensions = MainTheme.dimens
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                ) {
                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.certain_lighting_and_automation_routines_can_be_configured_to_trigger_when_an_owner_arrives_home),
                        modifier = Modifier.padding(
                            start = dimensions.spacing16,
                            top = dimensions.spacing28,
                            end = dimensions.spacing16
                        ),
                    )
                    PelneTroHeaderSmallText(
                        text = stringResource(R.string.which_owners),
                        modifier = Modifier.padding(
                            start = dimensions.spacing16,
                            top = dimensions.spacing40
                        )
                    )
                    // isSelected reads the snapshot list during composition, so each row's
                    // checkbox follows selectedUsers without extra state.
                    GuestList(
                        modifier = Modifier
                            .padding(top = dimensions.spacing8)
                            .fillMaxSize(),
                        users = users,
                        isSelected = { selectedUsers.contains(it) },
                        onGuestToggle = { isChecked, user ->
                            if (isChecked) {
                                // There is no duplicate check. A row asks to add only when it
                                // currently reads as unchecked, so in normal use a user is added
                                // at most once.
                                selectedUsers.add(user)
                            } else {
                                // Membership and removal both use UserModel equality, and remove
                                // drops only the first equal element.
                                if (selectedUsers.contains(user)) {
                                    selectedUsers.remove(user)
                                }
                            }
                        }
                    )
                }
            }
        )
    }

    // An always-enabled handler with an empty body consumes every back press while this screen is
    // composed.
    BackHandler(true) {
        // ignore
    }
}

@Composable
private fun GuestItem(
    model: UserModel,
    isChecked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val placeholder = model.firstName.take(1).plus(model.lastName.take(1)).capitalized()
    val leading: AsyncImagePainter? = if (!model.avatarUrl.isNullOrBlank()) {
        rememberAsyncImagePainter(model.avatarUrl)
    } else {
        null
    }
    // Maps the selection flag onto the design system's two-state checkbox value.
    val trailing: CheckboxState = if (isChecked) CheckboxState.CHECKED else CheckboxState.UNCHECKED

    // The new state the checkbox reports is ignored. The row always asks for the inverse of its
    // current flag, e.g. unchecked row tapped → onToggle(true) → user added. Keying remember on
    // isChecked rebuilds the lambda after each change, so it never inverts a stale value.
    PelneTroCheckboxItem(
        title = model.fullName,
        checkboxState = trailing,
        onCheckedChange = remember(onToggle, isChecked) {
            { state ->
                onToggle(!isChecked)
            }
        }
    )
}

@Composable
private fun GuestList(
    modifier: Modifier = Modifier,
    users: List<UserModel>,
    isSelected: (UserModel) -> Boolean,
    onGuestToggle: (Boolean, UserModel) -> Unit
) {
    LazyColumn(
        modifier = modifier
    ) {
        // Rows are keyed by user id, so remembered row state follows the user if the list
        // reorders. Ids must be unique, because LazyColumn rejects duplicate keys.
        items(
            count = users.count(),
            key = { index -> users[index].id }
        ) { index ->
            val item = users[index]
            // The per-row lambda is remembered per item, so it binds that user to the shared
            // toggle handler without rebuilding it on every recomposition.
            GuestItem(
                model = item,
                isChecked = isSelected(item),
                onToggle = remember(onGuestToggle, item) {
                    { isChecked -> onGuestToggle(isChecked, item) }
                }
            )
        }
    }
}
