/*
 * Checks KeypadCapabilitiesRepository with the real cloud client and an in-memory Room database.
 * The Rx refresh fetches a keypad's capabilities from the cloud and stores them through the DAO.
 * isPandoraDevice and later reads then use the stored copy, which the test shows by stopping the
 * server before the last read. When the cloud has no capabilities for a keypad, the refresh gives
 * a Failure and no row is stored.
 */
package com.brabefen.luna.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keypad capabilities come from the cloud once refreshed, and from the database after that. */
@RunWith(RobolectricTestRunner::class)
class KeypadCapabilitiesRepositoryTest {

    @get:Rule
    val server = CloudApiRule()
    /**
     * Each test instance gets its own in-memory database. Main-thread queries are allowed because
     * the test reads the DAO directly.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()
    private lateinit var repository: KeypadCapabilitiesRepository

    @Before
    fun setUp() {
        // Built before each test from the shared API and this instance's DAO.
        repository = KeypadCapabilitiesRepository(
            BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()), database.keypadCapabilitiesDao()
        )
    }

    @After
    fun tearDown() {
        // Closes the in-memory database after each test.
        database.close()
    }

    @Test
    fun refreshSavesTheCloudsCapabilitiesForLaterReads() {
        // The capabilities hold settingsVersion 2.1 and fingerprint support.
        val body = """{"keypad":{"settingsVersion":"2.1","supportsFingerprintCredential":true}}"""
        // The capabilities are put on the cloud before any refresh.
        server.put("devices/capabilities", body)
        // Before a refresh nothing is stored, so K1 is not a Pandora device.
        assertFalse(repository.isPandoraDevice("K1"))

        // blockingGet waits for the single result of the refresh.
        val refreshed = repository.getKeypadCapabilitiesAndUpdateRx("K1").blockingGet()
        assertEquals("2.1", refreshed.valueOrNull()?.settingsVersion)
        // After the refresh the stored capabilities make K1 a Pandora device.
        assertTrue(repository.isPandoraDevice("K1"))

        server.stop()
        // With the server stopped, version 2.1 can only come from the database.
        assertEquals("2.1", runBlocking { repository.getKeypadCapabilities("K1") }.valueOrNull()?.settingsVersion)
    }

    @Test
    fun capabilitiesTheCloudLacksAreAFailureAndNothingIsSaved() {
        // Nothing was put on the cloud for K2, so the refresh fails.
        assertTrue(repository.getKeypadCapabilitiesAndUpdateRx("K2").blockingGet() is AuResult.Failure)
        // The failed refresh leaves no row for K2.
        assertNull(database.keypadCapabilitiesDao().getCapabilities("K2"))
    }
}
