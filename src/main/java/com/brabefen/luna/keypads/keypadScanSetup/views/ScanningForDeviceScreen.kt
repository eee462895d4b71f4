/*
 * Shows a progress screen while a view model scans for a keypad over Bluetooth, and turns each
 * scan result into one of the caller's callbacks. On first composition it starts
 * checkAndScanForKeypad. The view model's bluetoothScanState flow is collected as Compose state,
 * and each new value re-runs an effect that dispatches on the result kind: Processing and Failure
 * by string tag, Success by view state subtype. Unknown success states throw, while unknown
 * failure tags are logged and treated as no keypad found.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import android.Manifest
import androidx.annotation.RequiresPermission
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.keypadScanSetup.viewModels.ScanKeypadViewModel
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("ScanningForDeviceScreen")

@Composable
@RequiresPermission(
    allOf = [
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
    ]
)
fun ScanningForDeviceScreen(
    model: ScanKeypadViewModel = viewModel(),
    onKeypadFound: (BrabeFenScanResult) -> Unit = {},
    onNoKeypadFound: () -> Unit = {},
    onLinkedKeypadFound: (String) -> Unit = {},
    onMultipleKeypadsFound: () -> Unit = {},
    onScanFailed: () -> Unit = {},
    onCurrentUserError: (SetupResourcesResponse) -> Unit = {},
    onAnotherUserError: (SetupResourcesResponse) -> Unit = {},
    onInitializationError: () -> Unit = {},
    productImageUrl: String
) {
    // Reads the state's current value, which serves both as the LaunchedEffect key and as the
    // value dispatched inside it.
    fun unwrapResult(state: State<ViewModelResult<ScanKeypadViewModel.ViewState>>): ViewModelResult<ScanKeypadViewModel.ViewState> {
        return state.value
    }

    // Only the "error_initialization" tag acts; any other Processing tag is ignored, so the
    // progress view stays up.
    fun handleProcessing(result: ViewModelResult.Processing<*>) {
        when (result.tag) {
            "error_initialization" -> {
                onInitializationError()
            }
        }
    }

    // Maps three view states to their callbacks, passing either the found scan result or the setup
    // resources; any other ViewState throws IllegalStateException from inside the effect.
    fun handleSuccess(result: ViewModelResult.Success<ScanKeypadViewModel.ViewState>) {
        when (val viewState = result.value) {
            is ScanKeypadViewModel.ViewState.KeypadFound -> {
                onKeypadFound(viewState.foundKeypadResult)
            }

            is ScanKeypadViewModel.ViewState.ErrorRegisteredByCurrentUser -> {
                onCurrentUserError(viewState.setupResources)
            }

            is ScanKeypadViewModel.ViewState.ErrorRegisteredByAnotherUser -> {
                onAnotherUserError(viewState.setupResources)
            }

            else -> {
                val errorMessage = "Illegal View State on Scanned Keypad (${result.value})"
                throw IllegalStateException("Error: $errorMessage")
            }
        }
    }

    // A tag that matches none of these literals, including a null tag, falls into the else branch.
    fun handleFailure(result: ViewModelResult.Failure<*>) {
        when (result.tag) {
            "error_scan_failed" -> {
                onScanFailed()
            }

            "error_no_keypad_found" -> {
                onNoKeypadFound()
            }

            "error_linked_keypad_found" -> {
                // The message carries the ID of the already linked keypad; if it is null, no
                // callback runs and the screen keeps showing progress.
                val existingId = result.message
                existingId?.let { id ->
                    onLinkedKeypadFound(id)
                }
            }

            "error_multiple_keypads_found" -> {
                onMultipleKeypadsFound()
            }

            else -> {
                logger.error("Unexpected Failure")
                onNoKeypadFound()
            }
        }
    }

    val result = model.bluetoothScanState.collectAsState()

    // Keyed on Unit, so the scan starts once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.checkAndScanForKeypad()
    }

    // Keyed on the result value, so the effect restarts only when the value changes; a value equal
    // to the previous one does not fire the callbacks again.
    LaunchedEffect(unwrapResult(result)) {
        val viewModelResult = unwrapResult(result)
        when (viewModelResult) {
            is ViewModelResult.Processing -> handleProcessing(viewModelResult)
            is ViewModelResult.Success -> handleSuccess(viewModelResult)
            is ViewModelResult.Failure -> handleFailure(viewModelResult)
        }
    }

    ScanningProgress(
        productImageUrl = productImageUrl
    )

    // Back presses are ignored while scanning.
    BackHandler(onBack = {})
}

@Composable
fun ScanningProgress(
    productImageUrl: String
) {
    ProgressScreen(
        title = stringResource(id = R.string.scan_for_keypad_title),
        message = stringResource(id = R.string.scan_for_keypad_message),
        productImageUrl = productImageUrl
    )
}
