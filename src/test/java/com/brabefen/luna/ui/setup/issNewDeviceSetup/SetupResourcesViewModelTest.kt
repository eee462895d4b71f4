/*
 * Tests SetupResourcesViewModel with the real repository and API client. cloudHas first PUTs the
 * JSON the cloud should answer for a path on the CloudApiRule's server, and validated then runs
 * one lookup and reads the view model's result. A lock owned by the current user fails with
 * suplErrCode 17, and one owned by someone else fails with 18. A lock missing manufacturing data
 * fails with 16 unless devices/setup/<serial> answers exists:true. The last test runs a second
 * serial on the same view model after resetResult.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A serial number is checked against the cloud's setup resources before the device's setup starts. */
@RunWith(RobolectricTestRunner::class)
class SetupResourcesViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /** What the cloud answers at [path]. */
    private fun cloudHas(path: String, json: String) {
        val connection = URL(cloud.baseUrl().trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request, and asserting 200 makes a rejected seed fail
        // here instead of later as a wrong result.
        assertEquals(200, connection.responseCode)
    }

    private fun validated(serial: String): ViewModelResult<SetupResourcesResponse>? {
        val viewModel = SetupResourcesViewModel(
            SetupResourcesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())), Dispatchers.Unconfined
        )
        // runBlocking waits for the lookup to finish, and the looper idle then delivers any value
        // posted to the main thread.
        runBlocking { viewModel.getSetupResources(serial, true) }
        ShadowLooper.idleMainLooper()
        // This can be null if no result was posted.
        return viewModel.getSetupResourceResult().value
    }

    @Test
    fun aDeviceAlreadyRegisteredIsTurnedAwayWithWhoseItIs() {
        // There is one serial per ownership case: free, owned by the current user, and owned by
        // someone else.
        cloudHas("devices/setupresources/L1FREE0001", """{"deviceType":"LOCK","isOwned":false}""")
        cloudHas("devices/setupresources/L1MINE0001", """{"deviceType":"LOCK","isOwned":true,"isOwnedByCurrentUser":true}""")
        cloudHas("devices/setupresources/L1THEIR001", """{"deviceType":"LOCK","isOwned":true,"isOwnedByCurrentUser":false}""")

        assertEquals(
            SetupResourcesResponse(deviceType = SetupResourceDeviceTypes.LOCK, isOwned = false),
            (validated("L1FREE0001") as ViewModelResult.Success).value
        )
        val mine = validated("L1MINE0001") as ViewModelResult.Failure
        assertEquals(17, mine.suplErrCode)
        // A Failure still carries the cloud's response in its tag.
        assertTrue(mine.tag is SetupResourcesResponse)
        assertEquals(18, (validated("L1THEIR001") as ViewModelResult.Failure).suplErrCode)
    }

    @Test
    fun aDeviceMissingManufacturingDataPassesOnlyWithACloudRecord() {
        cloudHas("devices/setupresources/L1NODATA01", """{"deviceType":"LOCK","missingManufacturingData":true}""")
        assertEquals(16, (validated("L1NODATA01") as ViewModelResult.Failure).suplErrCode)

        // The same missing-data answer as before, with a devices/setup record added for this
        // serial, turns the failure into a Success.
        cloudHas("devices/setupresources/L1NODATA02", """{"deviceType":"LOCK","missingManufacturingData":true}""")
        cloudHas("devices/setup/L1NODATA02", """{"exists":true}""")
        assertTrue(validated("L1NODATA02") is ViewModelResult.Success)
    }

    @Test
    fun aSerialTurnedAwayCanBeFollowedByAnotherOnceTheResultIsReset() {
        cloudHas("devices/setupresources/L1MINE0002", """{"deviceType":"LOCK","isOwned":true,"isOwnedByCurrentUser":true}""")
        cloudHas("devices/setupresources/L1FREE0002", """{"deviceType":"LOCK","isOwned":false}""")
        val viewModel = SetupResourcesViewModel(
            SetupResourcesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())), Dispatchers.Unconfined
        )
        // The lookup for this serial finishes later, so its result is polled with waitUntil.
        assertTrue(viewModel.validateSerialNumber("L1MINE0002"))
        waitUntil { viewModel.getSetupResourceResult().value is ViewModelResult.Failure }

        // This clears the earlier Failure, and the idle lets the cleared value be posted before
        // the next serial is checked.
        viewModel.resetResult()
        ShadowLooper.idleMainLooper()
        assertTrue(viewModel.validateSerialNumber("L1FREE0002"))
        waitUntil { viewModel.getSetupResourceResult().value is ViewModelResult.Success }
        assertTrue(viewModel.getSetupResourceResult().value is ViewModelResult.Success)
    }
}
