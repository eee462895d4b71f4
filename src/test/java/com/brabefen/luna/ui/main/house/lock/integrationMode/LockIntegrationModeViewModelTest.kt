/*
 * A Robolectric test of LockIntegrationModeViewModel over a LockRepository whose database is an
 * empty in-memory Room instance, so the lock it is asked for cannot be found. Its lockStatus is a
 * Failure tagged INITIALIZATION, and the LiveData returned by factoryResetIntegratedLock ends as a
 * Failure tagged EVENT.
 */
package com.brabefen.luna.ui.main.house.lock.integrationMode

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The integration-mode lock screen's model: a lock that is no longer stored gives failures, never a reset. */
@RunWith(RobolectricTestRunner::class)
class LockIntegrationModeViewModelTest {

    /**
     * In memory and empty for each test; main-thread queries are allowed so DAO calls made on the
     * test thread do not throw.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()

    /**
     * Closing releases the in-memory database after each test.
     */
    @After
    fun tearDown() = database.close()

    @Test
    fun aLockNoLongerStoredCanNeitherBeWatchedNorReset() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        // gone-lock is in no table of the empty database.
        val viewModel = LockIntegrationModeViewModel("gone-lock", locks, HouseRepository(HouseRepo(BrabeFen.restClient())), BrandedUrlCreator())

        // The failure is already there when read straight after construction.
        assertEquals(OperationType.INITIALIZATION, (viewModel.lockStatus.value as ViewModelResult.Failure).operationType)
        val reset = viewModel.factoryResetIntegratedLock()
        // The reset's result is read only after the main looper has run.
        ShadowLooper.idleMainLooper()
        assertEquals(OperationType.EVENT, (reset.value as ViewModelResult.Failure).operationType)
    }
}
