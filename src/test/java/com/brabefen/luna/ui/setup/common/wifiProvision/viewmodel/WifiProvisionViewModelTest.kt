/*
 * Builds WifiProvisionViewModel for one Bluetooth-local lock, with real repositories that talk to
 * the cloud rule's server and an in-memory database. Each test submits steps through answer() and
 * checks the step the view model moves to. One test covers a refused password and its retry. The
 * other shows that a stored signal-test status changes the answer to a factory-reset request.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.ErrorStateAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiConfigurationError
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiSetupStep
import com.brabefen.luna.ui.setup.common.wifiProvision.model.TestSignalStatus
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.WorkFlowType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The Wi-Fi provisioning screen's steps, as its view model answers each submitted step. */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * The in-memory database allows main-thread queries, and only its lock DAO is used, by
     * LockRepository; tearDown closes it after each test.
     */
    private val database = Room.inMemoryDatabaseBuilder(app, LunaDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The same device object appears in every submitted and expected step, so the equality checks
     * also confirm that the view model passes it through unchanged.
     */
    private val device = ConnectedDevice.BleLocalWifiRemote("SN-W", "L-W", null, "L-W", ConnectedDeviceType.LOCK)

    @After
    fun tearDown() = database.close()

    /**
     * One API wrapper is shared by every repository, and the bridge repository is also handed to
     * LockRepository.
     */
    private fun viewModel(): WifiProvisionViewModel {
        app.initToLevel(1)
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val bridges = BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper))
        val locks = LockRepository(wrapper, Dispatchers.IO, database.lockDao(), bridges, LockCapabilitiesRepository(wrapper))
        return WifiProvisionViewModel(
            SavedStateHandle(), device, WorkFlowType.TITAN_CONNECT, DeviceResourceRepository(), Dispatchers.IO,
            locks, bridges, DoorbellRepository(wrapper, HouseRepository(HouseRepo(BrabeFen.restClient())))
        )
    }

    /**
     * Submits the step, then idles the main looper so updates posted there are applied. It then
     * casts the state to Success, and the test fails here if the state is anything else.
     */
    private fun WifiProvisionViewModel.answer(step: WifiSetupStep): WifiSetupStep {
        submitStepResult(step)
        ShadowLooper.idleMainLooper()
        return (viewState.value as ViewModelResult.Success).value
    }

    @Test
    fun aRefusedPasswordShowsItsErrorAndRetryStartsAgainFromThePermissions() {
        val vm = viewModel()
        // The error code is given as the ordinal of INCORRECT_CREDENTIALS, and it maps to
        // FAILED_WRONG_WIFI_PASSWORD with the SSID "Home" carried over.
        val error = vm.answer(WifiSetupStep.SendCredential(device, "Home", "secret12", ConnectionProvisioningErrorCode.INCORRECT_CREDENTIALS.ordinal))
        assertEquals(WifiSetupStep.ErrorState(device, WifiConfigurationError.FAILED_WRONG_WIFI_PASSWORD, "Home", null), error)

        // The same error step, copied with action RETRY, sends the flow back to CheckPermissions
        // with null and true.
        assertEquals(WifiSetupStep.CheckPermissions(device, null, true),
            vm.answer((error as WifiSetupStep.ErrorState).copy(action = ErrorStateAction.RETRY)))
    }

    @Test
    fun leavingAfterASignalTestWithNoNetworkAsksAboutTheSignalInsteadOfAReset() {
        val vm = viewModel()
        val step = WifiSetupStep.TestSignalStrength(device)
        // Before any signal status is set, asking to factory-reset from the signal test yields an
        // unconfirmed FactoryResetRequested for that step.
        assertEquals(WifiSetupStep.FactoryResetRequested(step, false), vm.answer(step.factoryResetBridge()))

        // Once the status is NoNetwork, the same request yields an unconfirmed
        // CancellationRequested carrying that status, so the stored status decides which request
        // comes back.
        vm.updateTestSignalStatus(TestSignalStatus.NoNetwork)
        assertEquals(WifiSetupStep.CancellationRequested(step, false, true, TestSignalStatus.NoNetwork),
            vm.answer(step.factoryResetBridge()))
    }
}
