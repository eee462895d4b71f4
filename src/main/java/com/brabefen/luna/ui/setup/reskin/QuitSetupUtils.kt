/*
 * Chooses the quit-confirmation dialog type and the quit target for device setup from the current
 * SetupMode. Both choices are gated by feature flags that are read again on every call.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.Composable
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.intermediary.AppFeaturesModel

object QuitSetupUtils {

    /**
     * With the flag off, every setupMode gets QuitDeviceSetup. With it on, only
     * AddDeviceFromLockSetup gets the after-lock-registration type, and null or any other mode
     * gets the before-registration type.
     */
    @Composable
    fun QuitBeforeRegistrationDialog(onCancel: () -> Unit, onQuit: () -> Unit, setupMode: SetupMode? = null) =
        QuitConfirmationAlertDialog.Compose(
            type = if (enableQuitPopupOptimized) {
                if (setupMode is SetupMode.AddDeviceFromLockSetup) {
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterLockRegistration
                } else {
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration
                }
            } else {
                QuitConfirmationAlertDialog.Type.QuitDeviceSetup
            },
            onCancel = onCancel,
            onQuit = onQuit
        )

    /**
     * Because this is a getter, the feature flags are checked on every access rather than cached.
     */
    val enableQuitPopupOptimized: Boolean
        get() = AppFeaturesModel.isLockSetupEntireFlowEnabled() || AppFeaturesModel.isBridgeSetupEnabled()

    /**
     * For example, AddNewDevice with a null or blank lockId gives Keychain, while "abc" gives
     * Lock("abc"). The result is null when the flag is off or the mode matches neither branch.
     */
    fun getQuitType(setupMode: SetupMode): QuitType? = when {
        enableQuitPopupOptimized && setupMode is SetupMode.AddNewDevice -> {
            if (setupMode.lockId.isNullOrBlank()) {
                QuitType.Keychain
            } else {
                QuitType.Lock(setupMode.lockId ?: "")
            }
        }
        enableQuitPopupOptimized && setupMode is SetupMode.AddDeviceFromLockSetup -> {
            QuitType.Lock(setupMode.lockId)
        }
        else -> null
    }
}
