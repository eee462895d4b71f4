package com.brabefen.luna.model

import com.brabefen.luna.standin.CloudApiRule
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock screen's keypad-update check: only keypads the cloud offers newer firmware for are pending. */
@RunWith(RobolectricTestRunner::class)
class UserKeypadFirmwareTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun lockWithKeypad(lockId: String, keypadId: String) = Lock(JsonParser.parseString(
        """{"LockID":"$lockId","keypad":{"_id":"$keypadId","currentFirmwareVersion":"1.0"}}"""
    ).asJsonObject)

    @Test
    fun onlyOfferedFirmwareIsPending() {
        // The PUT goes straight over HTTP, so no app code takes part in seeding. The path carries
        // the keypad id and its current version.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "keypads/K1/firmware/1.0")
            .put("""{"updateInfo":{"version":"1.2"}}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        val user = User("U1")
        user.addHouse(House("H1", "Home").apply {
            locksMap = mapOf("L1" to lockWithKeypad("L1", "K1"), "L2" to lockWithKeypad("L2", "K2"))
        })

        // blockingAwait holds the test thread until the returned Completable completes, so the
        // results are in place before they are asserted.
        user.fetchAvailableKeypadFirmwareUpdates().blockingAwait()

        assertEquals(mapOf("K1" to "1.2"), user.pendingUpdates)
        assertEquals("1.2", user.getKeypad("K1").pendingFirmwareVersion)
    }
}
