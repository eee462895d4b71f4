package com.brabefen.luna.keypads.connectToLock

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel.KeypadConnectToLockError
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel.ViewState
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * A keypad goes on one of the user's own locks that has none yet: the cloud pairs them and hands out the pair's
 * keys.
 */
@RunWith(RobolectricTestRunner::class)
class KeypadConnectToLockViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A new in-memory database for each test instance, handed only to the LockRepository;
     * allowMainThreadQueries lets its queries run on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()
    /**
     * Every LockData saved by storedLock, kept so tearDown can delete them.
     */
    private val saved = mutableListOf<LockData>()
    /**
     * Captured when the test instance is built, before setUp replaces the current user, so
     * tearDown can put it back.
     */
    private val userBefore = User.currentUser()

    @Before
    fun setUp() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // u1 is the user the seeded locks' users maps are matched against.
        User.setCurrentUser(User("u1"))
    }

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
        database.close()
        User.setCurrentUser(userBefore)
    }

    private fun storedLock(json: String) {
        // The JSON is parsed into a Lock, wrapped in LockData and saved at once, and the row is
        // remembered for tearDown.
        saved += LockData(Lock(JsonParser.parseString(json).asJsonObject)).also { it.save() }
    }

    private fun viewModel(): KeypadConnectToLockViewModel {
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        // The view model gets the fixed keypad serial KP-1 and the same IO dispatcher as the
        // repositories.
        return KeypadConnectToLockViewModel("KP-1", locks, Dispatchers.IO)
    }

    /** Waits until the view state is no longer [before]. */
    private fun KeypadConnectToLockViewModel.stateAfter(before: ViewModelResult<ViewState>?): ViewModelResult<ViewState>? {
        // Compares by reference with !==, so a new state object that is equal in content to before
        // still counts as a change, and null never does.
        waitUntil(500, 10) { viewState.value != null && viewState.value !== before }
        return viewState.value
    }

    /**
     * A result that is not a Failure throws ClassCastException here, which fails the test.
     */
    private fun cause(result: ViewModelResult<ViewState>?) = (result as ViewModelResult.Failure).cause

    @Test
    fun withNoLockOfTheUsersWithoutAKeypadTheConnectionCannotStart() {
        // L0 lists only u2, so it does not belong to the current user.
        storedLock("""{"LockID":"L0","LockName":"Other","users":{"u2":{"UserType":"superuser"}}}""")
        // L9 belongs to u1 but already carries a keypad.
        storedLock("""{"LockID":"L9","LockName":"Taken","users":{"u1":{"UserType":"superuser"}},"keypad":{"_id":"K9"}}""")
        // With both locks excluded, the first state is a Failure whose cause is LockNotFoundError.
        assertTrue(cause(viewModel().stateAfter(null)) is KeypadConnectToLockError.LockNotFoundError)
    }

    @Test
    fun theChosenLockIsPairedWithTheKeypadAndItsKeysAreHandedOut() {
        storedLock("""{"LockID":"L1","LockName":"Front","users":{"u1":{"UserType":"superuser"}}}""")
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
            .post("""{"LockID":"L1","LockName":"Front"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        val viewModel = viewModel()

        val found = viewModel.stateAfter(null)
        // Only L1 qualifies, so the list of found locks is exactly L1.
        assertEquals(listOf("L1"), ((found as ViewModelResult.Success).value as ViewState.CompatibleLocksFound).list.map { it.ID })

        viewModel.continueToAddKeypadToLock()
        // The selection is read right after idling the main looper instead of polling with
        // stateAfter.
        ShadowLooper.idleMainLooper()
        val selected = viewModel.viewState.value
        assertTrue((selected as ViewModelResult.Success).value is ViewState.LockSelectedByUser)
        viewModel.connectLockToKeypad()
        // selected is passed in so the wait ends on the pairing result rather than on the
        // selection still held.
        val paired = viewModel.stateAfter(selected)
        val keypadId = ((paired as ViewModelResult.Success).value as ViewState.ConnectToLockAPISuccess).keypadId
        // The id taken from the pairing result is also kept on the view model as keypadID.
        assertEquals(keypadId, viewModel.keypadID)

        viewModel.getKeypadHandshakeKey(keypadId)
        // paired is passed in so the wait returns the key response, not the pairing state.
        val keys = viewModel.stateAfter(paired)
        val response = ((keys as ViewModelResult.Success).value as ViewState.GetHandShakeKeySuccess).keypadHandshakeKeysResponse
        // The handshake key response must name the keypad that was just paired.
        assertEquals(keypadId, response.keypadId)

    }
}
