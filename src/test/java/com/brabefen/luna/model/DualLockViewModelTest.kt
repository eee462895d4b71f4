package com.brabefen.luna.model

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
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
import com.brabefen.luna.ui.settings.dualLock.model.DeviceDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.repository.DualLockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonParser
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The lock screen and lock settings learn from the cloud's device group which lock a lock is linked to. */
@RunWith(RobolectricTestRunner::class)
class DualLockViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()

    @After
    fun tearDown() {
        database.close()
        User.setCurrentUser(null)
    }

    private fun storedLock(id: String, name: String, primary: Boolean = false, secondary: Boolean = false): Lock {
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"$id","LockName":"$name","users":{"u1":{"UserType":"superuser"}}}"""
        ).asJsonObject)
        LockData(lock).save()
        lock.capabilities = LockCapabilities().apply {
            supportsPrimaryDualLock = primary
            supportsSecondaryDualLock = secondary
        }
        return lock
    }

    private fun viewModel(lock: Lock, dual: DualLockRepository): DualLockViewModel {
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        return DualLockViewModel(lock, dual, locks, Dispatchers.Unconfined)
    }

    private fun DualLockViewModel.state(): Any? {
        ShadowLooper.idleMainLooper()
        return (viewState.value as? ViewModelResult.Success)?.value
    }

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

        val primary = viewModel(front, dual).apply { getDualLockInformation() }
        assertEquals(DualLockViewModel.ViewState.SecondaryLinkedLockName("Back", "L2"), primary.state())
        val secondary = viewModel(back, dual).apply { getDualLockInformation() }
        assertEquals(DualLockViewModel.ViewState.PrimaryLinkedLockName("Front", "L1"), secondary.state())
        secondary.fetchIsLinked(DualLockViewModel.LockOperation.FACTORY_RESET)
        assertEquals(DualLockViewModel.ViewState.IsLinkedLock(DualLockViewModel.LockOperation.FACTORY_RESET, true), secondary.state())
    }

    @Test
    fun unlinkedLocksShowWhatTheyLackAndLocksThatCantLinkAskNothing() {
        val dual = DualLockRepository(BrabeFenAPIRestAdapter.getAPI())
        val lonePrimary = viewModel(storedLock("L3", "Side", primary = true), dual).apply { getDualLockInformation() }
        assertEquals(DualLockViewModel.ViewState.NotSetUpBridgePrimaryLock, lonePrimary.state())

        cloud.stop()
        val plain = viewModel(storedLock("L4", "Shed"), dual).apply { getDualLockInformation() }
        assertEquals(DualLockViewModel.ViewState.NotSupportDualLock, plain.state())
        lonePrimary.getDualLockInformation()
        assert(lonePrimary.viewState.value is ViewModelResult.Failure)
    }
}
