/*
 * Checks that ShowInstallationOptionalUseCase decides the install-later button from the setup
 * resources the API returns for a serial. shownFor() PUTs setup resources with a device type and
 * the showInstallationOptionalButton flag into the cloud rule, reads them back through
 * BrabeFenAPIClientWrapper and passes the unwrapped result to the use case. The test first turns
 * on enableLockSetupEntireFlow and then tries a lock with the flag on and off and a keypad with it
 * on.
 */
package com.brabefen.luna.ui.setup.reskin.usecase

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.valueOrNull
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "install later" button of lock setup follows the lock's capabilities in the cloud's setup resources. */
@RunWith(RobolectricTestRunner::class)
class ShowInstallationOptionalUseCaseTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Each call writes the resources under its own serial, so the three cases do not overwrite
     * each other.
     */
    private fun shownFor(serial: String, type: String, show: Boolean): Boolean = runBlocking {
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devices/setupresources/$serial").put(
            """{"deviceType":"$type","capabilities":{"uxCapabilities":{"showInstallationOptionalButton":$show}}}"""
                .toRequestBody("application/json".toMediaType())).build()).execute().close()
        // The fetched result is unwrapped with valueOrNull() before the use case sees it.
        val resources = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()).getSetupResources(serial).valueOrNull()
        // The use case is invoked as a function on the resources.
        ShowInstallationOptionalUseCase()(resources)
    }

    @Test
    fun shownOnlyForALockWhoseCapabilitiesAskForIt() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // enableLockSetupEntireFlow is switched on before the calls, and the expected values below
        // hold with it on.
        AppFeaturesModel.create(JsonParser.parseString("""{"enableLockSetupEntireFlow":true}""").asJsonObject)
        assertEquals(true, shownFor("L100", "LOCK", true))
        assertEquals(false, shownFor("L101", "LOCK", false))
        // A keypad with the flag set to true still gives false: only device type LOCK makes the
        // flag count.
        assertEquals(false, shownFor("K100", "KEYPAD", true))
    }
}
