/*
 * Tests the window actuator settings view models against a CloudApiRule server: each test seeds
 * JSON with put, drives one view model, and checks its viewState, banner or what the server
 * stored. Each view model is made on a HouseActivity that Robolectric starts for house "house-7".
 * It is built either through Hilt creation extras and an assisted factory, or through the
 * activity's default factory. Results arrive asynchronously, so the tests poll viewState while
 * draining the main looper. server.stop() is called mid-test to make later cloud calls fail, and
 * the tests expect each view model to report that failure in its own error type.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.common.universal.setting.BannerState
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorNotificationEvent
import com.brabefen.luna.windowactuators.model.settings.GetWindowDevicesError
import com.brabefen.luna.windowactuators.model.settings.SaveDeviceNameError
import com.brabefen.luna.windowactuators.model.settings.SetCustomLocationError
import com.brabefen.luna.windowactuators.model.settings.WAHubSettingsException
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel.ViewState
import dagger.hilt.android.lifecycle.withCreationCallback
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The window system's device settings: its devices listed, and the hub's factory reset guarded by linked locks. */
@RunWith(RobolectricTestRunner::class)
class WADeviceSettingsViewModelTest {

    /**
     * Each test has its own server: put seeds the response for a path, get reads back what the app
     * stored, and stop makes later calls fail.
     */
    @get:Rule
    val server = CloudApiRule()

    /**
     * Polls up to 300 rounds, 20 ms apart, which is about six seconds of sleeping. It returns the
     * first Failure at once, or the first Success whose value passes done. If neither comes, it
     * throws with the last state.
     */
    private fun <T> awaitAnswer(state: () -> ViewModelResult<T>, done: (T) -> Boolean): ViewModelResult<T> {
        for (i in 0 until 300) {
            // Runs the tasks queued on the main looper, so results posted there reach viewState
            // before it is read.
            ShadowLooper.idleMainLooper()
            val current = state()
            // && binds tighter than ||, so a Failure ends the wait whatever done says. With done =
            // { false }, only a Failure can end it.
            if (current is ViewModelResult.Success && done(current.value) || current is ViewModelResult.Failure) return current
            Thread.sleep(20)
        }
        throw AssertionError("no answer: ${state()}")
    }

    /**
     * Each call starts a new HouseActivity, so view models built on different calls live in
     * different view model stores.
     */
    private fun house(): HouseActivity {
        // The access token is set before the app is initialized and the activity is built.
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        return Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
    }

    /**
     * The system id and house id reach the view model as default arguments under the keys
     * "wa_system_id" and "wa_house_id". Hilt's creation callback then calls the assisted factory's
     * create().
     */
    private fun settingsOf(systemId: String): WADeviceSettingsViewModel {
        val activity = house()
        // The activity's extras are copied into a mutable set, so DEFAULT_ARGS_KEY is added
        // without touching the activity's own extras.
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply {
            set(DEFAULT_ARGS_KEY, bundleOf("wa_system_id" to systemId, "wa_house_id" to "house-7"))
        }.withCreationCallback<WADeviceSettingsViewModelFactory> { it.create() }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WADeviceSettingsViewModel::class.java]
    }

    /**
     * Works like awaitAnswer, but any Success other than Initialization counts as an answer.
     */
    private fun WADeviceSettingsViewModel.await(): ViewModelResult<ViewState> {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            val state = viewState.value
            if (state is ViewModelResult.Success && state.value != ViewState.Initialization || state is ViewModelResult.Failure) return state
            Thread.sleep(20)
        }
        throw AssertionError("no answer: ${viewState.value}")
    }

    @Test
    fun theSystemsHubRemotesAndActuatorsAreListed() {
        // Seeds one hub (H1), one actuator (A1, "Kitchen") and one remote (R1, "Hall remote") for
        // system S1.
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","name":"Hub"}],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen"}],"remotes":[{"remoteID":"R1","systemID":"S1","name":"Hall remote"}]}""")
        val viewModel = settingsOf("S1")
        // Building the view model does not load the list; the fetch is started here.
        viewModel.getWindowActuatorInfo()
        val devices = (viewModel.await() as ViewModelResult.Success).value as ViewState.WindowActuatorDevices
        assertEquals("H1", devices.hubInfo?.hubId)
        assertEquals(listOf("Hall remote"), devices.remotesList.map { it.remoteName })
        assertEquals(listOf("Kitchen"), devices.devicesList.map { it.actuatorName })
        // With these three devices, the reset banner is expected to stay hidden.
        assertEquals(false, devices.shouldShowResetBanner)
    }

    @Test
    fun aRemotesPageShowsItsNameAndSerial() {
        server.put("wasystems/S1/remotes/R1", """{"name":"Hall remote","serialNumber":"RM-42"}""")
        // The remote view model comes from the activity's default factory with no extras; the
        // system and remote ids go to the call instead.
        val viewModel = ViewModelProvider(house())[WARemoteSettingsViewModel::class.java]
        viewModel.getWindowActuatorRemoteSettings("S1", "R1")
        var state = viewModel.viewState.value
        // Waits only for RemoteSettingsData. If a Failure or nothing comes, the cast below throws
        // with that state.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            state = viewModel.viewState.value
            if (state is ViewModelResult.Success && state.value is WARemoteSettingsViewModel.ViewState.RemoteSettingsData) break
            Thread.sleep(20)
        }
        val settings = ((state as ViewModelResult.Success).value as WARemoteSettingsViewModel.ViewState.RemoteSettingsData).remoteSettings
        assertEquals(listOf("Hall remote", "RM-42"), listOf(settings.remoteName, settings.serialNumber))
    }

    @Test
    fun theHubIsNotResetWhileALockIsLinkedToIt() {
        // One lock is linked to S1, so a factory reset check on H1 is expected to answer
        // HasLinkedLock, not a reset.
        server.put("wasystems/S1/locks", """[{"serialNumber":"L123"}]""")
        val viewModel = settingsOf("S1")
        viewModel.checkFactoryReset("H1")
        assertEquals(ViewState.HasLinkedLock, (viewModel.await() as ViewModelResult.Success).value)
    }

    @Test
    fun devicesThatCannotBeFetchedShowTheNetworkError() {
        // The view model is made while the server still runs; only the fetch after stop() meets
        // the stopped server.
        val viewModel = settingsOf("S1")
        server.stop()
        viewModel.getWindowActuatorInfo()
        assertEquals(GetWindowDevicesError.NetworkError, (viewModel.await() as ViewModelResult.Failure).cause)
    }

    @Test
    fun aNameAnotherDeviceOfTheSystemHasIsRefusedAndANewOneIsSaved() {
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","name":"Hub"}],
            "actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen"}],"remotes":[]}""")
        // The system's device list, holding the actuator name "Kitchen", is loaded before the
        // rename view model is made.
        val devices = settingsOf("S1")
        devices.getWindowActuatorInfo()
        devices.await()
        // A second activity, so the rename view model sits in a store of its own.
        val activity = house()
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras)
            .withCreationCallback<WAEditDeviceNameViewModelFactory> { it.create("S1", "H1", AAEDeviceType.WINDOW_ACTUATOR_HUB) }
        val viewModel = ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WAEditDeviceNameViewModel::class.java]

        // "Kitchen" belongs to actuator A1, so using it for hub H1 is expected to be refused as a
        // duplicate.
        viewModel.saveDeviceName("Kitchen")
        val taken = awaitAnswer({ viewModel.viewState.value }) { it != WAEditDeviceNameViewModel.ViewState.Initialization }
        assertEquals(SaveDeviceNameError.DuplicateError, (taken as ViewModelResult.Failure).cause)

        viewModel.saveDeviceName("Loft hub")
        val saved = awaitAnswer({ viewModel.viewState.value }) { it is WAEditDeviceNameViewModel.ViewState.SaveDeviceNameData }
        assertEquals(WAEditDeviceNameViewModel.ViewState.SaveDeviceNameData("Loft hub"), (saved as ViewModelResult.Success).value)
        // The accepted name must have been written to the hub's record on the server.
        assertEquals(true, server.get("wasystems/S1/hubs/H1").contains(""""name":"Loft hub""""))
    }

    /** After a saved name, a rename the cloud cannot take shows the failure banner, not the earlier success. */
    @Test
    fun aRenameThatFailsAfterASaveShowsTheFailureBanner() {
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","name":"Hub"}],"actuators":[],"remotes":[]}""")
        val activity = house()
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras)
            .withCreationCallback<WAEditDeviceNameViewModelFactory> { it.create("S1", "H1", AAEDeviceType.WINDOW_ACTUATOR_HUB) }
        val viewModel = ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WAEditDeviceNameViewModel::class.java]

        viewModel.saveDeviceName("Loft hub")
        // The first rename succeeds while the server runs, which sets the success banner.
        awaitAnswer({ viewModel.viewState.value }) { it is WAEditDeviceNameViewModel.ViewState.SaveDeviceNameData }
        assertEquals(BannerState.BANNER_SUCCESS, viewModel.bannerState.value)

        server.stop()
        viewModel.saveDeviceName("Attic hub")
        // done is always false, so only a Failure ends the wait.
        val failed = awaitAnswer({ viewModel.viewState.value }) { false }
        assertEquals(SaveDeviceNameError.NetworkError, (failed as ViewModelResult.Failure).cause)
        // The banner follows the latest outcome, replacing the earlier success.
        assertEquals(BannerState.BANNER_FAILURE, viewModel.bannerState.value)
    }

    @Test
    fun aLocationNameTheHouseHasOrATooLongOneIsRefusedAndANewOneIsCreated() {
        // The house already has a location named "Attic".
        server.put("houses/house-7/locations", """[{"locationID":"L1","locationName":"Attic"}]""")
        val activity = house()
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras)
            .withCreationCallback<WACreateCustomLocationViewModelFactory> { it.create("house-7") }
        val viewModel = ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[WACreateCustomLocationViewModel::class.java]
        // The house's names are read when the view model is made.
        var state: ViewModelResult<WACreateCustomLocationViewModel.ViewState> = viewModel.viewState.value
        // The check is retried because the house's names arrive asynchronously. " attic ", padded
        // and lowercase, is expected to match "Attic" once they are loaded.
        for (i in 0 until 300) {
            viewModel.verifyLocationName(" attic ")
            state = viewModel.viewState.value
            if (state is ViewModelResult.Failure) break
            Thread.sleep(20)
        }
        assertEquals(SetCustomLocationError.DuplicateError, (state as ViewModelResult.Failure).cause)
        // 41 characters is over the limit, and this check answers at once, so viewState is read
        // without waiting.
        viewModel.checkForCustomLocation("x".repeat(41))
        assertEquals(SetCustomLocationError.LengthError, (viewModel.viewState.value as ViewModelResult.Failure).cause)
        // A name of only blanks is refused with the same LengthError.
        viewModel.checkForCustomLocation("  ")
        assertEquals(SetCustomLocationError.LengthError, (viewModel.viewState.value as ViewModelResult.Failure).cause)
        // " Porch " is expected to be trimmed to "Porch" and created on the server under a new
        // location id.
        viewModel.checkForCustomLocation(" Porch ")
        val created = awaitAnswer({ viewModel.viewState.value }) { it is WACreateCustomLocationViewModel.ViewState.CustomLocationSelected }
        val location = (created as ViewModelResult.Success).value as WACreateCustomLocationViewModel.ViewState.CustomLocationSelected
        assertEquals("Porch", location.locationName)
        assertEquals(true, server.get("houses/house-7/locations").contains(location.locationId))
    }

    @Test
    fun aHubNotificationIsKeptAndAFailedOneFailsWithItsEvent() {
        // The hub's capabilities type is "omni", which the test expects to set
        // showOmniHubOfflineNotification.
        server.put("wasystems/S1/hubs/H1", """{"name":"Hub","serialNumber":"HUB-SN-7","capabilities":{"type":"omni"}}""")
        // A current user is set before the notification calls.
        User.setCurrentUser(User("u1"))
        val viewModel = ViewModelProvider(house())[WAHubSettingsViewModel::class.java]
        viewModel.enableWindowActuatorHubNotifications(
            "S1", "H1", true, AAEDeviceType.WINDOW_ACTUATOR_HUB, WindowActuatorNotificationEvent.OFFLINE
        )
        awaitAnswer({ viewModel.viewState.value }) { it == WAHubSettingsViewModel.ViewState.OfflineNotificationSuccess }

        viewModel.getWindowActuatorHubSettings("S1", "H1")
        val loaded = awaitAnswer({ viewModel.viewState.value }) { it is WAHubSettingsViewModel.ViewState.HubSettingsData }
        val data = (loaded as ViewModelResult.Success).value as WAHubSettingsViewModel.ViewState.HubSettingsData
        // Expected: offline notifications on (just enabled), obstruction detection off, and the
        // omni offline notice shown.
        assertEquals(listOf(true, false, true), listOf(data.deviceOfflineNotificationsEnabled, data.obstructionDetectionNotificationsEnabled, data.showOmniHubOfflineNotification))

        server.stop()
        viewModel.enableWindowActuatorHubNotifications(
            "S1", "H1", true, AAEDeviceType.WINDOW_ACTUATOR_HUB, WindowActuatorNotificationEvent.OBSTRUCTION_DETECTED
        )
        // With the server stopped, enabling obstruction detection fails. The failure names that
        // event's own exception.
        val failed = awaitAnswer({ viewModel.viewState.value }) { false }
        assertEquals(WAHubSettingsException.ObstructionDetectionNotificationException, (failed as ViewModelResult.Failure).cause)
    }
}
