package com.brabefen.luna.sharedUseCases.integrations

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linking a lock's events to the alarm and cameras, opened from the lock's settings. */
@RunWith(RobolectricTestRunner::class)
class ConnectToLockActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun opensOnTheHouseUsersAndTheLocksIntegrations() {
        // One stored integration: lock-1's unlock disarms area-1 in house-7, the link the bus
        // check below looks for.
        val disarm = """[{"alarmIntegrationID":"i1","houseID":"house-7","event":{"type":"LOCK_UNLOCKED","lockID":"lock-1"},
            "action":{"type":"COMMAND_ALARM_AREA_DISARM","deviceIDs":["area-1"]}}]"""
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "houses/house-7/alarmintegrations")
            .put(disarm.toRequestBody("application/json".toMediaType())).build()).execute().close()
        // Publishes an empty list first, so the check below passes only after this test's load
        // publishes the link.
        IntegrationsEventBus.publish(emptyList())
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val owner = User("user-1").apply { firstName = "Ann"; lastName = "Lee" }
        val house = House("house-7", "Lake house").apply {
            // linkedMapOf keeps insertion order; the asserted names expect Ann Lee before Bo, and
            // only user-1 is in owners, whose role the test checks.
            allUsers = linkedMapOf("user-1" to owner, "user-2" to User("user-2").apply { firstName = "Bo" })
            owners = linkedMapOf("user-1" to "Ann Lee")
        }
        User.setCurrentUser(owner.apply { addHouse(house) })

        val intent = ConnectToLockActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7", "lock-1", false,
            IntegrationEventType.LOCK_UNLOCKED, IntegrationActionType.COMMAND_ALARM_AREA_DISARM)
        val activity = Robolectric.buildActivity(ConnectToLockActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[SharedUseCasesViewModel::class.java]
        assertEquals("lock-1", viewModel.lockId)
        assertEquals(IntegrationActionType.COMMAND_ALARM_AREA_DISARM, viewModel.actionType)
        // What the screen's first frame runs (Compose may draw late in a long run).
        viewModel.getHouseUsers(viewModel.houseId)
        viewModel.getIntegrations(viewModel.houseId)
        // Polls up to 300 rounds of about 40 ms each (20 ms of looper time plus a 20 ms sleep),
        // roughly 12 seconds. It breaks once the loaded integration shows the link; the assertion
        // after the loop reports a timeout.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (IntegrationsEventBus.isLockConnectedToAreaDisarm("lock-1")) break
            Thread.sleep(20)
        }

        assertTrue(IntegrationsEventBus.isLockConnectedToAreaDisarm("lock-1"))
        // The cast throws if the users load has not reached Success, for example while it is still
        // loading.
        val users = (viewModel.usersViewState.value as ViewModelResult.Success).value
        assertEquals(listOf("Ann Lee", "Bo"), users.map { it.name })
        assertEquals(com.brabefen.luna.R.string.access_access_level_owner, users[0].roleStringResourceId)
    }

    @Test
    fun startsOnTheConnectedDevicesOnlyWhenTheMatchingLinkExists() {
        // Fixes resolveRoute's first and last flags to false and places the named flags in its
        // argument positions.
        fun route(event: IntegrationEventType, action: IntegrationActionType, tamper: Boolean, userCamera: Boolean, disarm: Boolean) =
            resolveRoute(event, action, false, disarm, tamper, userCamera, false)
        val recording = IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING
        // For a tamper event the tamper link flag decides: when it is set, the screen opens on
        // connected devices.
        assertEquals("ROUTE_CONNECTED_DEVICES/null", route(IntegrationEventType.LOCK_TAMPERED, recording, true, false, false))
        // Without that flag, the tamper event goes to camera selection even though the user-camera
        // flag is set.
        assertEquals("ROUTE_SELECT_CAMERAS", route(IntegrationEventType.LOCK_TAMPERED, recording, false, true, false))
        // For an unlock event with recording, the user-camera flag is what opens connected
        // devices.
        assertEquals("ROUTE_CONNECTED_DEVICES/null", route(IntegrationEventType.LOCK_UNLOCKED, recording, false, true, false))
        val disarm = IntegrationActionType.COMMAND_ALARM_AREA_DISARM
        // With the disarm action, the disarm flag chooses between connected areas and area
        // selection.
        assertEquals("ROUTE_CONNECTED_SECURITY_AREAS/INTEGRATION_ID", route(IntegrationEventType.LOCK_UNLOCKED, disarm, false, false, true))
        assertEquals("ROUTE_SELECT_SECURITY_AREAS", route(IntegrationEventType.LOCK_UNLOCKED, disarm, false, false, false))
    }
}
