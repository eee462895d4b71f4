/*
 * Checks the house steps of UniversalDeviceSetupViewModel against the server CloudApiRule runs.
 * signedInViewModel signs an account up through the users endpoint and puts its access token in
 * LunaConfig and its user id in User. It then builds the view model on the REST client with
 * Dispatchers.IO. settle runs one call and waits until viewState leaves Processing. One test
 * creates a house, lists it and validates names, and the other stops the server and expects each
 * call to fail with its own error type. The user set before the test is put back afterwards.
 */
package com.brabefen.luna.ui.common.universal.setup.viewmodel

import com.brabefen.luna.Luna
import com.brabefen.luna.model.MyHouseData
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.common.universal.setup.CreateHouseException
import com.brabefen.luna.ui.common.universal.setup.model.FetchHousesError
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import com.quabevan.data.HouseRepo
import com.quabevan.BrabeFen
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The house steps every device setup shares: a new house is created in the cloud, listed as owned, and its name taken. */
@RunWith(RobolectricTestRunner::class)
class UniversalDeviceSetupViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Read when the test instance is made, before any test signs a user in.
     */
    private val userBefore = User.currentUser()

    @After
    fun tearDown() = User.setCurrentUser(userBefore)

    private fun signedInViewModel(): UniversalDeviceSetupViewModel {
        Luna.getApp().initToLevel(1)
        val account = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users")
                .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // The sign-up response body carries accessToken and userId, which the view model's calls
        // rely on.
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(User(account["userId"].asString))
        // Dispatchers.IO runs the view model's work off the test thread, which is why results are
        // waited for rather than read at once.
        return UniversalDeviceSetupViewModel(HouseRepository(HouseRepo(BrabeFen.restClient())), Dispatchers.IO)
    }

    /** Runs [call] and waits until the state is no longer the processing one it starts with. */
    private fun UniversalDeviceSetupViewModel.settle(call: UniversalDeviceSetupViewModel.() -> Unit): ViewModelResult<UniversalDeviceSetupViewState> {
        call()
        // The state is read after the wait, and the caller casts it to the Success or Failure it
        // expects.
        waitUntil(1000, 10) { viewState.value !is ViewModelResult.Processing }
        return viewState.value
    }

    @Test
    fun aCreatedHouseIsListedAsOwnedAndItsNameIsTaken() {
        val viewModel = signedInViewModel()
        // The name is given with spaces around it, and the created house no longer has them.
        val created = viewModel.settle { createHouse(" Cabin ") } as ViewModelResult.Success
        val house = created.value as UniversalDeviceSetupViewState.HouseCreated
        assertEquals("Cabin", house.houseName)

        val listed = viewModel.settle { getHouseList() } as ViewModelResult.Success
        // The list holds exactly the created house, under its trimmed name and at owner access.
        assertEquals(UniversalDeviceSetupViewState.HousesData(listOf(MyHouseData(house.houseId, "Cabin", User.ACCESS_OWNER))), listed.value)

        // validateHouseName is read back at once without settle. The same name in another case
        // counts as taken, a new name passes, and 41 characters fail with InvalidLength.
        viewModel.validateHouseName("cabin")
        assertEquals(UniversalDeviceSetupViewState.HouseExists, (viewModel.viewState.value as ViewModelResult.Success).value)
        viewModel.validateHouseName("Barn")
        assertEquals(UniversalDeviceSetupViewState.HouseNameValidated, (viewModel.viewState.value as ViewModelResult.Success).value)
        viewModel.validateHouseName("x".repeat(41))
        assertTrue((viewModel.viewState.value as ViewModelResult.Failure).cause is CreateHouseException.InvalidLength)
    }

    @Test
    fun housesThatCannotBeFetchedOrCreatedAnswerTheirErrors() {
        val viewModel = signedInViewModel()
        // With the server stopped, fetching fails with FetchHousesError and creating fails with
        // CreateHouseException.NetworkError.
        cloud.stop()
        assertTrue((viewModel.settle { getHouseList() } as ViewModelResult.Failure).cause is FetchHousesError)
        assertTrue((viewModel.settle { createHouse("Cabin") } as ViewModelResult.Failure).cause is CreateHouseException.NetworkError)
    }
}
