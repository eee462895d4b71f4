package com.brabefen.luna.model

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.dualLock.model.DeviceDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.repository.DualLockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock screen and lock settings learn from the cloud's device group which lock a lock is linked to. */
@RunWith(RobolectricTestRunner::class)
class DualLockViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * allowMainThreadQueries makes Room accept queries on the test's thread instead of throwing;
     * the database is closed in tearDown.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()

    @Before
    fun setUp() {
        // The local lock tables come up with the app's first start-up level.
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
    }

    /**
     * Every lock row a test saves is recorded here so tearDown can delete it.
     */
    private val saved = mutableListOf<LockData>()
    /**
     * The current user and stored user id as they were when this test instance was built. Both are
     * restored in tearDown, because the tests change this global state.
     */
    private val userBefore = User.currentUser()
    private val userIdBefore = LunaConfig.getConfig().currentUserID

    @After
    fun tearDown() {
        // The lock tables outlive the test's app.
        saved.forEach { it.delete() }
        database.close()
        User.setCurrentUser(userBefore)
        LunaConfig.getConfig().currentUserID = userIdBefore
    }

    /**
     * Builds a lock from cloud-style JSON with u1 as superuser and saves its row. The dual-lock
     * flags are assigned only afterwards, on the in-memory lock.
     */
    private fun storedLock(id: String, name: String, primary: Boolean = false, secondary: Boolean = false): Lock {
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"$id","LockName":"$name","users":{"u1":{"UserType":"superuser"}}}"""
        ).asJsonObject)
        saved += LockData(lock).also { it.save() }
        lock.capabilities = LockCapabilities().apply {
            supportsPrimaryDualLock = primary
            supportsSecondaryDualLock = secondary
        }
        return lock
    }

    /**
     * Uses Dispatchers.IO for repository work and Unconfined for the view model's own dispatcher,
     * so the view model's coroutines start on the calling thread.
     */
    private fun viewModel(lock: Lock, dual: DualLockRepository): DualLockViewModel {
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        return DualLockViewModel(lock, dual, locks, Dispatchers.Unconfined)
    }

    /** Runs [call] and waits for the view state it settles on (the cloud answers on another thread). */
    private fun DualLockViewModel.stateAfter(call: DualLockViewModel.() -> Unit): ViewModelResult<*>? {
        val before = viewState.value
        call()
        // Waiting for a state that differs by reference from the previous one and is not
        // Processing skips both the stale earlier result and the in-progress marker.
        waitUntil(500) { viewState.value !== before && viewState.value !is ViewModelResult.Processing }
        return viewState.value
    }

    /**
     * Returns null when the settled state is not a Success, so the equality assertions fail
     * showing null.
     */
    private fun DualLockViewModel.successAfter(call: DualLockViewModel.() -> Unit): Any? =
        (stateAfter(call) as? ViewModelResult.Success)?.value

    @Test
    fun eachLockOfALinkedPairNamesTheOther() {
        User.setCurrentUser(User("u1"))
        val front = storedLock("L1", "Front", primary = true)
        val back = storedLock("L2", "Back", secondary = true)
        val dual = DualLockRepository(BrabeFenAPIRestAdapter.getAPI())
        runBlocking {
            val group = dual.setDualLockGroup("L1", "lock", "duallocks") as ApiSuccessResponse
            dual.setDualLockDevices(group.body.group.dualLockGroupId, listOf(DeviceDetailSetInput("L2", "lock")))
        }

        val primary = viewModel(front, dual)
        // L1 carries the primary flag and reports L2's name and id. L2 carries the secondary flag
        // and reports L1's.
        assertEquals(DualLockViewModel.ViewState.SecondaryLinkedLockName("Back", "L2"), primary.successAfter { getDualLockInformation() })
        val secondary = viewModel(back, dual)
        assertEquals(DualLockViewModel.ViewState.PrimaryLinkedLockName("Front", "L1"), secondary.successAfter { getDualLockInformation() })
        // On the secondary lock, FACTORY_RESET is reported as linked (true).
        assertEquals(
            DualLockViewModel.ViewState.IsLinkedLock(DualLockViewModel.LockOperation.FACTORY_RESET, true),
            secondary.successAfter { fetchIsLinked(DualLockViewModel.LockOperation.FACTORY_RESET) }
        )
    }

    @Test
    fun unlinkedLocksShowWhatTheyLackAndLocksThatCantLinkAskNothing() {
        val dual = DualLockRepository(BrabeFenAPIRestAdapter.getAPI())
        val lonePrimary = viewModel(storedLock("L3", "Side", primary = true), dual)
        assertEquals(DualLockViewModel.ViewState.NotSetUpBridgePrimaryLock, lonePrimary.successAfter { getDualLockInformation() })

        cloud.stop()
        val plain = viewModel(storedLock("L4", "Shed"), dual)
        assertEquals(DualLockViewModel.ViewState.NotSupportDualLock, plain.successAfter { getDualLockInformation() })
        assertTrue(lonePrimary.stateAfter { getDualLockInformation() } is ViewModelResult.Failure)
    }
}
