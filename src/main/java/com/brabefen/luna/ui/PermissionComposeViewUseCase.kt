package com.brabefen.luna.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.pelnetro.design.composables.alerts.PelneTroAlert
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Use case responsible for managing permission dialog lifecycle via Compose.
 *
 * It observes permission state flows and displays corresponding dialogs.
 */
class PermissionComposeViewUseCase {

    /**
     * Binds a [ComposeView] with permission logic.
     *
     * @param composeView The target view to attach the Compose UI to.
     * @param permissionCheckingType Map of permission type to its MutableStateFlow.
     * @param launcher Callback to launch permission request.
     * @param openSetting Callback to open app settings.
     * @param onCanceled Callback when user cancels the dialog.
     */
    operator fun invoke(
        composeView: ComposeView,
        permissionCheckingType: Map<PermissionCheckingType, MutableStateFlow<PermissionDialogState>>,
        launcher: (PermissionCheckingType) -> Unit = {},
        openSetting: (PermissionCheckingType) -> Unit = {},
        onCanceled: (PermissionCheckingType) -> Unit = {},
    ) {
        // This replaces any content the view already had.
        composeView.setContent {
            // This resolves to the composable overload below.
            invoke(permissionCheckingType, launcher, openSetting, onCanceled)
        }
    }

    /**
     * Observes permission flows and displays dialogs accordingly.
     *
     * @param permissionCheckingType Map of permission type to its MutableStateFlow.
     * @param launcher Callback to launch permission request.
     * @param openSetting Callback to open app settings.
     * @param onCanceled Callback when user cancels the dialog.
     */
    @Composable
    operator fun invoke(
        permissionCheckingType: Map<PermissionCheckingType, MutableStateFlow<PermissionDialogState>>,
        launcher: (PermissionCheckingType) -> Unit = {},
        openSetting: (PermissionCheckingType) -> Unit = {},
        onCanceled: (PermissionCheckingType) -> Unit = {},
    ) {
        // Remembered state is keyed by iteration position, so the map's keys and order must stay
        // the same across recompositions, or a type picks up another type's state.
        permissionCheckingType.forEach { (type, event) ->
            val requestState = event.collectAsStateWithLifecycle()
            // Both flags are rewritten from the flow value on every recomposition, so the flow
            // stays the single source of truth.
            val isDialogShown = remember { mutableStateOf(false) }
            val isAllowedToOpenSettings = remember { mutableStateOf(false) }

            // Based on the dialog state, update the dialog's visibility and settings permission state
            when (requestState.value) {
                // The dialog closes only when the flow returns to NONE. No callback here writes to
                // the flow, so callers must reset it.
                PermissionDialogState.NONE -> {
                    isDialogShown.value = false
                    isAllowedToOpenSettings.value = false
                }

                PermissionDialogState.REQUEST -> {
                    isAllowedToOpenSettings.value = false
                    isDialogShown.value = true
                }

                PermissionDialogState.OPEN_SETTING -> {
                    isAllowedToOpenSettings.value = true
                    isDialogShown.value = true
                }
            }
            // Render the dialog if it's shown
            if (isDialogShown.value) {
                val icon = type.icon
                // Title and content are null for types without a resource id.
                val title = type.titleId?.let { stringResource(it) }
                val content = type.contentId?.let { stringResource(it) }
                val positiveButtonText = if (isAllowedToOpenSettings.value) {
                    stringResource(R.string.open_settings)
                } else {
                    stringResource(R.string.system_dialog_allow_button)
                }
                // This is null when the type has no secondary button text.
                val neutralButtonText =
                    type.secondaryButtonTextId?.let { stringResource(it) }
                PelneTroAlert(
                    title = title,
                    content = content,
                    mainIcon = icon,
                    isTextMarquee = false,
                    positiveBtnText = positiveButtonText,
                    negativeBtnText = neutralButtonText,
                    onPositiveBtnClick = {
                        if (isAllowedToOpenSettings.value) {
                            openSetting(type)
                        } else {
                            launcher(type)
                        }
                    },
                    onNegativeBtnClick = { onCanceled(type) },
                )
            }
        }
    }
}
