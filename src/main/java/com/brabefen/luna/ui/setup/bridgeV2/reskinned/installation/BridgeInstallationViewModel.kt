/*
 * Turns one step of the bridge installation into what its screen shows. The step is read from the
 * STEP argument when the view model is created. initSetupResource must then be called with the
 * bridge type and picture; until then the resource is null and nextStep holds its default. The
 * other methods only flip the dialog and permission flags that the screen reads.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned.installation

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.brabefen.luna.R
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.ui.main.house.PermissionDelegate
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.SetupBridgeSteps
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The text, picture and button labels of one installation step. */
data class BridgeInstallationResource(
    @StringRes val content: Int,
    @DrawableRes val imageResource: Int?,
    @StringRes val primaryButtonText: Int?,
    @StringRes val secondaryButtonText: Int?,
)

/**
 * One step of the bridge's installation (the route's STEP argument): what it shows for the bridge's type, the step
 * after it, and whether going on needs the Wi-Fi scanning permission (the step before the scan for the bridge).
 */
@HiltViewModel
class BridgeInstallationViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * The defaults stand until initSetupResource runs: INTRO leading to BEGIN_SETUP, no resource,
     * and no permission check.
     */
    data class ViewState(
        val currentStep: SetupBridgeSteps = SetupBridgeSteps.INTRO,
        val nextStep: SetupBridgeSteps = SetupBridgeSteps.BEGIN_SETUP,
        val imageUrl: String? = null,
        val bridgeInstallationResource: BridgeInstallationResource? = null,
        val needCheckPermission: Boolean = false,
        val hasPermission: Boolean = false,
        val showPermissionRationale: Boolean = false,
        val showQuitConfirmationDialog: Boolean = false,
    )

    /**
     * A missing STEP falls back to INTRO. A STEP that names no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private val mutableViewState = MutableStateFlow(
        ViewState(currentStep = savedStateHandle.get<String>("STEP")?.let(SetupBridgeSteps::valueOf) ?: SetupBridgeSteps.INTRO)
    )
    val viewState: StateFlow<ViewState> = mutableViewState.asStateFlow()

    fun initSetupResource(imageUrl: String?, bridgeType: BridgeType?) {
        val step = mutableViewState.value.currentStep
        /**
         * INTRO leads to the instruction step only for CANCRI and VENUS; for example, CORONADO2 at
         * INTRO goes straight to BEGIN_SETUP. BEGIN_SETUP and SCANNING_WIFI both lead to
         * SCANNING_WIFI.
         */
        val nextStep = when (step) {
            SetupBridgeSteps.INTRO ->
                if (bridgeType == BridgeType.CANCRI || bridgeType == BridgeType.VENUS) SetupBridgeSteps.INSTALLATION_INSTRUCTION
                else SetupBridgeSteps.BEGIN_SETUP
            SetupBridgeSteps.INSTALLATION_INSTRUCTION -> SetupBridgeSteps.BEGIN_SETUP
            SetupBridgeSteps.BEGIN_SETUP, SetupBridgeSteps.SCANNING_WIFI -> SetupBridgeSteps.SCANNING_WIFI
        }
        /**
         * The check is needed only when the next step is the scan, that is, on BEGIN_SETUP and
         * SCANNING_WIFI.
         */
        val needCheckPermission = nextStep == SetupBridgeSteps.SCANNING_WIFI
        /**
         * hasPermission is taken as true when wifiScanningPermissions returns an empty collection.
         * It is read again on each call, so a permission granted meanwhile is seen.
         */
        mutableViewState.update {
            it.copy(
                nextStep = nextStep,
                imageUrl = imageUrl,
                bridgeInstallationResource = resourceFor(step, bridgeType),
                needCheckPermission = needCheckPermission,
                hasPermission = PermissionDelegate.wifiScanningPermissions(context).isEmpty(),
            )
        }
    }

    /**
     * Returns null for any step and type without a screen of its own. INTRO shows the same content
     * for every type.
     */
    private fun resourceFor(step: SetupBridgeSteps, bridgeType: BridgeType?): BridgeInstallationResource? = when (step) {
        SetupBridgeSteps.INTRO -> BridgeInstallationResource(
            R.string.bridge_setup_intro_v2, R.drawable.ic_bridge_big, R.string.button_continue, null
        )
        // Only CANCRI and VENUS have instructions, which matches the next-step rule above that
        // sends only them here.
        SetupBridgeSteps.INSTALLATION_INSTRUCTION -> when (bridgeType) {
            BridgeType.CANCRI -> BridgeInstallationResource(
                R.string.bridge_setup_install_instructions_cancri_subtitle, R.drawable.cancri_background,
                R.string.bridge_setup_install_instructions_cancri_right_btn, null
            )
            BridgeType.VENUS -> BridgeInstallationResource(
                R.string.bridge_setup_provision_game_console_subtitle, R.drawable.driveway1, R.string.button_continue, null
            )
            else -> null
        }
        // This when lists every type and null with no else, so a new BridgeType needs a branch
        // here before the code compiles. Only this step offers the get-help secondary button.
        SetupBridgeSteps.BEGIN_SETUP -> when (bridgeType) {
            BridgeType.CORONADO1, BridgeType.CORONADO2, BridgeType.CORONADO3 -> BridgeInstallationResource(
                R.string.bridge_setup_install_instructions_coronado_subtitle, R.drawable.coronado_setup_connect_bridge,
                R.string.bridge_setup_begin_setup_txt, R.string.get_help
            )
            BridgeType.CANCRI -> BridgeInstallationResource(
                R.string.devicedetail_bod_instruction_cancri_ongoing_ounting, R.drawable.cancri_background,
                R.string.bridge_setup_begin_setup_txt, R.string.get_help
            )
            BridgeType.VENUS -> BridgeInstallationResource(
                R.string.devicedetail_bod_instruction_ongoing_ounting, R.drawable.ic_bridge_big,
                R.string.bridge_setup_begin_setup_txt, R.string.get_help
            )
            null -> null
        }
        // The scan step has no installation resource.
        SetupBridgeSteps.SCANNING_WIFI -> null
    }

    fun toggleShowPermissionRationale(show: Boolean) {
        mutableViewState.update { it.copy(showPermissionRationale = show) }
    }

    fun toggleShowQuitPopup(show: Boolean) {
        mutableViewState.update { it.copy(showQuitConfirmationDialog = show) }
    }

    /**
     * Granting also hides the rationale, so it does not stay on screen after the permission
     * arrives.
     */
    fun onPermissionGranted() {
        mutableViewState.update { it.copy(hasPermission = true, showPermissionRationale = false) }
    }
}
