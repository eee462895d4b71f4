/*
 * Renders a themed permission prompt whose title, description and button text all come from the
 * text provider, picked by showRationale. The primary button hands that same flag back to the
 * caller.
 */
package com.brabefen.luna.keypads.permission

import androidx.compose.runtime.Composable
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.pelnetro.design.theme.MainTheme

@Composable
internal fun PermissionRequestScreen(
    permissionTextProvider: PermissionTextProvider,
    showRationale: Boolean,
    subtitle: String?,
    onButtonClick: (hasRationale: Boolean) -> Unit,
    onExitClick: () -> Unit
) {
    MainTheme {
        DynamicButtonInformationScreen(
            title = permissionTextProvider.getTitle(showRationale),
            subtitle = subtitle,
            infoMessage = permissionTextProvider.getDescription(showRationale),
            shouldShowBottomBar = true,
            primaryButtonText = permissionTextProvider.getButtonText(showRationale),
            onPrimaryButtonClick = {
                onButtonClick(showRationale)
            },
            onNavigateBack = onExitClick
        )
        // The system back press goes to onExitClick, the same callback as the screen's own back
        // navigation.
        BackHandler {
            onExitClick()
        }
    }
}
