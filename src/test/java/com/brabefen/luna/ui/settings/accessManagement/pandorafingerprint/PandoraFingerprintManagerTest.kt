/*
 * Runs PandoraFingerprintManager through KeypadRepository against the rule's cloud server. When
 * the keypad is reachable, it uses a Bluetooth connection that records each keypad call in told
 * and answers at once. A slot is fetched for the user, then load and delete run in intent and
 * commit steps, with told and the cloud's credential states checked after each one. For an
 * unreachable keypad, the load fails with a connection error and the cloud state stays CREATED.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.GetExternalPinRequestBody
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.waitUntil
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A keypad fingerprint enrolled and removed: each step recorded in the cloud around the keypad's own work. */
@RunWith(RobolectricTestRunner::class)
class PandoraFingerprintManagerTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * The Bluetooth manager is a single shared instance, so tearDown clears the factory to keep
     * this connection out of other tests.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Entries read "enrol <slot> <data>" or "forget <slot>", so tests can compare whole strings.
     */
    private val told = mutableListOf<String>()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** Keypad K1 (serial KP-7, one no other test opens: the Bluetooth manager keeps links by serial) on lock L1, with its link open when [reachable]. */
    private fun keypad(reachable: Boolean): Keypad {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // The cloud record exists in both cases, so the repository calls work even when the link
        // is never opened.
        cloud.put("keypads/K1", """{"_id":"K1","serialNumber":"KP-7","lockID":"L1"}""")
        val keypad = Keypad("K1").apply { serial = "KP-7" }
        if (!reachable) return keypad
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // The factory ignores everything but the id, and both credential calls succeed at once
        // with an empty JSON object.
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun registerCredential(slot: Int, type: Int, index: Int, data: ByteArray?): Single<JSONObject> {
                    // The enrolled data is turned back into text so it can be compared with the
                    // key code the manager returns.
                    told += "enrol $slot ${data?.let { String(it) }}"
                    return Single.just(JSONObject())
                }
                override fun unregisterCredential(type: Int, slot: Int): Single<JSONObject> {
                    told += "forget $slot"
                    return Single.just(JSONObject())
                }
            }
        }
        // Errors from opening are ignored here; the wait and the check below decide whether the
        // link came up.
        keypad.openBLConnection().subscribe({}, {})
        // The step keeps answering Bluetooth scans for serial KP-7 until the keypad reports an
        // open link, for at most 300 rounds.
        waitUntil(300, 10, scanAnswering(manager, "00:11:22:33:44:7E", "KP-7")) { keypad.hasOpenBLConnection() }
        check(keypad.hasOpenBLConnection()) { "the keypad's link did not open" }
        return keypad
    }

    // Made once the rule has pointed the app at the cloud stand-in.
    private val repository by lazy { KeypadRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())) }

    /**
     * The cast fails the test unless the cloud hands out an external pin, and its xSlot is the
     * slot the load and delete steps use.
     */
    private fun slotFor(userId: String): Int = runBlocking {
        (repository.getPandoraExternalPin("K1", userId, GetExternalPinRequestBody("finger")) as AuResult.Success).value.xSlot
    }

    /**
     * Gives one entry per pin linked to the user, null where a pin has no external credential
     * response, and an empty list once none remain.
     */
    private fun stateOf(userId: String) = runBlocking {
        (repository.getExternalAssociatedPins("K1", userId) as AuResult.Success).value.map { it.pandoraExternalCredentialResponse?.state }
    }

    @Test
    fun aLoadedFingerGetsItsKeyCodeToTheKeypadAndADeleteRemovesIt() {
        val keypad = keypad(reachable = true)
        val slot = slotFor("U1")

        val loaded = runBlocking { PandoraFingerprintManager(repository, PandoraFingerExecuteType.LoadIntentCommit(keypad, "U1", slot)).execute() }
        loaded as AuResult.Success
        assertEquals(EntryCodeState.LOADED, loaded.value.state)
        // Loading makes exactly one keypad call, carrying the slot and the key code from the
        // result.
        assertEquals(listOf("enrol $slot ${loaded.value.keyCode}"), told)

        val marked = runBlocking {
            PandoraFingerprintManager(repository, PandoraFingerExecuteType.DeleteIntentCommit(keypad, "U1", slot, DeleteType.ONLY_INTENT)).execute()
        }
        assertTrue(marked is AuResult.Success)
        // An intent-only delete marks the entry DELETING on the cloud and makes no keypad call, so
        // told still holds one entry.
        assertEquals(listOf(EntryCodeState.DELETING), stateOf("U1"))
        assertEquals(1, told.size)

        val removed = runBlocking {
            PandoraFingerprintManager(repository, PandoraFingerExecuteType.DeleteIntentCommit(keypad, "U1", slot, DeleteType.ONLY_COMMIT)).execute()
        }
        assertTrue(removed is AuResult.Success)
        // The commit step sends the unregister to the keypad and removes the entry from the cloud.
        assertEquals("forget $slot", told.last())
        assertEquals(emptyList<EntryCodeState?>(), stateOf("U1"))
    }

    @Test
    fun anUnreachableKeypadFailsWithTheConnectionErrorAndLeavesTheFingerUnloaded() {
        val keypad = keypad(reachable = false)
        val slot = slotFor("U2")

        val result = runBlocking { PandoraFingerprintManager(repository, PandoraFingerExecuteType.LoadIntentCommit(keypad, "U2", slot)).execute() }

        // The connection error is the cause of the failure, not the failure itself.
        assertTrue(result is AuResult.Failure && result.error.cause is FingerprintErrors.PandoraConnectionError)
        // The failed load leaves the entry in the state CREATED.
        assertEquals(listOf(EntryCodeState.CREATED), stateOf("U2"))
    }
}
