/*
 * Builds a LockSettingsViewModel over a saved Lock, an in-memory Room database and repositories
 * that share one API wrapper. The lock's capabilities are saved locally with or without Shabbat
 * support, and the lock connection can be swapped. The tests call the refresh steps one by one and
 * read viewState after each call. The unconfined dispatcher makes most effects visible at once,
 * while the error cases wait through settled or idle the main looper.
 */
package com.brabefen.luna.viewmodel

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeEnableState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.viewmodel.LockSettingsViewModel.RefreshState
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The lock settings screen's refresh: its progress, the Shabbat state it shows, and its errors. */
@RunWith(RobolectricTestRunner::class)
class LockSettingsViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * JUnit builds a new instance for each test, so each test gets its own in-memory database.
     */
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * allowMainThreadQueries lets DAO calls run on the test thread without Room rejecting them.
     */
    private val database = Room.inMemoryDatabaseBuilder(app as Context, LunaDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * Every LockData that viewModel saves is recorded here so tearDown can delete it.
     */
    private val saved = mutableListOf<LockData>()

    @Before
    fun setUp() {
        app.initToLevel(1)
    }

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
        database.close()
    }

    /**
     * Each test passes its own lock id, so the saved lock and capability rows of one test do not
     * meet those of another.
     */
    private fun viewModel(id: String, shabbat: Boolean, connection: ManagedLockConnection = ManagedLockConnection()): LockSettingsViewModel {
        val lock = Lock(JsonParser.parseString("""{"LockID":"$id","LockName":"Front"}""").asJsonObject)
        saved += LockData(lock).also { it.save() }
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val capabilities = LockCapabilitiesRepository(wrapper)
        capabilities.getLocal().saveDeviceCapabilities(id, LockCapabilities().apply { supportsShabbatMode = shabbat })
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), capabilities
        )
        // With Dispatchers.Unconfined, the view model's coroutines run on the calling thread up to
        // their first suspension, which is why the asserts right after startRefresh,
        // updateStaticEntries and endRefresh can read viewState without waiting.
        return LockSettingsViewModel(id, app.resources, locks, Dispatchers.Unconfined, connection)
    }

    private fun LockSettingsViewModel.settled(): RefreshState? {
        // Progress toggles and null are skipped, so the wait ends on the first result state. After
        // a timeout, the value returned may still be a progress state, and the caller's cast then
        // fails.
        waitUntil(100, 10) { viewState.value !is RefreshState.HideShowProcess && viewState.value != null }
        return viewState.value
    }

    @Test
    fun theProgressStaysUntilTheRefreshIsEndedAndTheShabbatStateIsShown() {
        val model = viewModel("lock-s1", shabbat = false)

        model.startRefresh()
        assertEquals(RefreshState.HideShowProcess(true), model.viewState.value)

        model.updateStaticEntries()
        assertEquals(RefreshState.ShabbatMode(ShabbatModeEnableState.SHABBAT_MODE_NOT_SUPPORTED, true), model.viewState.value)

        model.endRefresh()
        assertEquals(RefreshState.HideShowProcess(false), model.viewState.value)
    }

    @Test
    fun aLockThatSupportsShabbatModeButWasNotReadYetShowsItUnknown() {
        val model = viewModel("lock-s2", shabbat = true)

        model.updateStaticEntries()

        assertEquals(RefreshState.ShabbatMode(ShabbatModeEnableState.SHABBAT_MODE_UNKNOWN, false), model.viewState.value)
    }

    @Test
    fun aFailedConnectionAndAShabbatChangeWithoutConnectionAreReported() {
        val failing = object : ManagedLockConnection() {
            // Every open fails, so no lock connection ever exists in this test.
            override suspend fun open(lock: Lock): AuResult<Lock> = AuResult.Failure(IllegalStateException("out of range"))
        }
        val model = viewModel("lock-s3", shabbat = true, connection = failing)

        model.openLockConnection()
        // A failed open is reported as the loading error string.
        assertEquals(R.string.lock_settings_loading_error, (model.settled() as RefreshState.ThrowError).message)

        model.updateShabbatMode(true)
        // Idling the main looper runs the work that updateShabbatMode posted there, so its error
        // is in viewState before it is read.
        ShadowLooper.idleMainLooper()
        // The expected string comes from the ui module's R class. Changing Shabbat mode with no
        // open connection reports the Bluetooth error, not the loading error.
        assertEquals(com.brabefen.luna.ui.R.string.bluetooth_error, (model.viewState.value as RefreshState.ThrowError).message)
    }
}
