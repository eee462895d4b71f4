/*
 * Checks that DeviceAccessRepository's Rx call for giving a user access to a device reports the
 * same kind of error as the wrapper's suspend call when the cloud can't be reached. The test makes
 * the suspend call first to learn the failure's class, then runs the Rx call with the same IDs and
 * access level and compares the error classes.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.model.AddUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceKind
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceType
import com.brabefen.luna.utils.AuResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's access to a device, given through the Rx calls, when the cloud can't be reached. */
@RunWith(RobolectricTestRunner::class)
class DeviceAccessRepositoryTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aFailedAddReachesTheSubscriberAsTheCallsOwnError() {
        // The server is stopped before either call, so both fail to reach it.
        server.stop()
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        // The suspend call returns a Failure rather than throwing, and its error's class is the
        // expected one.
        val failure = runBlocking {
            wrapper.addUserAccessToResource("alarm-1", "user-1",
                AddUserAccessToResourcesRequest(ResourceKind.Device.value, ResourceType.Alarm.value, UserAccessLevel.GUEST.level))
        } as AuResult.Failure
        // test() subscribes, awaitDone waits up to ten seconds for the stream to end, and single()
        // demands exactly one error.
        val error = DeviceAccessRepository(wrapper)
            .addUserAccessToResourceRx("alarm-1", "user-1", ResourceKind.Device, ResourceType.Alarm, UserAccessLevel.GUEST)
            .test().awaitDone(10, TimeUnit.SECONDS).errors().single()
        // Only the classes are compared, not the instances or their messages.
        assertEquals(failure.error.javaClass, error.javaClass)
    }
}
