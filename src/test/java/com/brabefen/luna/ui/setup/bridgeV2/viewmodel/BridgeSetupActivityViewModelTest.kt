/*
 * Drives the bridge setup view model by submitting steps and reading back the step it moves to,
 * with no screen involved. Each test builds a fresh view model whose saved state holds one
 * new-bridge setup type. The tests read the state right after each submit with no idling or
 * waiting, so they rely on the work dispatched on Dispatchers.Unconfined having finished by the
 * time submitStepResult returns.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge setup's step order, and quitting only after the user confirms. */
@RunWith(RobolectricTestRunner::class)
class BridgeSetupActivityViewModelTest {

    /**
     * The same setup type is placed in the saved state and inside every expected step, so the
     * equality checks also confirm that the view model carries it through unchanged.
     */
    private val bridge = BridgeSetupType.SetupNewBridge("C1BRIDGE01", "lock-1", null, null, null, null)

    /**
     * The saved state key "bridge_setup_type" is how the view model receives the setup type.
     */
    private fun viewModel() = BridgeSetupActivityViewModel(
        ApplicationProvider.getApplicationContext<Application>(),
        SavedStateHandle(mapOf("bridge_setup_type" to bridge)),
        DeviceResourceRepository(),
        BridgeCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())),
        Dispatchers.Unconfined,
    )

    /**
     * If the state is not a Success, the cast throws and the test fails at this point, before any
     * assertion runs.
     */
    private fun BridgeSetupActivityViewModel.step() = (viewState.value as ViewModelResult.Success).value

    @Test
    fun aNewBridgeGoesFromTheIntroToItsInstructionsAndFromProvisioningToTheScan() {
        val vm = viewModel()
        vm.submitStepResult(BridgeSetupStep.BridgeSetupIntro(bridge))
        assertEquals(BridgeSetupStep.BridgeSetupInstallInstruction(bridge, null, null), vm.step())
        // The provisioning step is submitted directly, without passing through the install
        // instruction, and the expected next step is the device scan with its second argument
        // null.
        vm.submitStepResult(BridgeSetupStep.BridgeSetupProvision(bridge))
        assertEquals(BridgeSetupStep.BridgeSetupScanDevices(bridge, null), vm.step())
    }

    @Test
    fun cancelAsksFirstAndEndsOnlyWhenConfirmed() {
        val vm = viewModel()
        vm.submitStepResult(BridgeSetupStep.Cancel)
        assertEquals(BridgeSetupStep.CancellationRequested(BridgeSetupStep.Cancel, false), vm.step())
        // Submitting the request unconfirmed, with false, leaves the same unconfirmed request in
        // place; only the submit on the next lines, with true, ends in Canceled.
        vm.submitStepResult(BridgeSetupStep.CancellationRequested(BridgeSetupStep.Cancel, false))
        assertEquals(BridgeSetupStep.CancellationRequested(BridgeSetupStep.Cancel, false), vm.step())
        vm.submitStepResult(BridgeSetupStep.CancellationRequested(BridgeSetupStep.Cancel, true))
        assertEquals(BridgeSetupStep.Canceled, vm.step())
    }
}
