package com.brabefen.luna.keypads.setupComplete

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.keypads.setupComplete.viewModel.KeypadSetupCompleteViewModel
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The keypad setup's last screen finds the house of the lock the keypad went on, to open it from there. */
@RunWith(RobolectricTestRunner::class)
class KeypadSetupCompleteActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun post(path: String, json: String) = OkHttpClient().newCall(
        Request.Builder().url(cloud.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().close()

    private fun houseIdOf(lockId: String): ViewModelResult<String>? {
        // Brings the app to level 1 before the activity is built.
        Luna.getApp().initToLevel(1)
        val intent = KeypadSetupCompleteActivity.createIntent(
            ApplicationProvider.getApplicationContext(), SetupResourcesResponse(), lockId
        )
        val activity = Robolectric.buildActivity(KeypadSetupCompleteActivity::class.java, intent).setup().get()
        // Uses the activity as the ViewModelProvider owner, so this returns the instance the
        // activity already created instead of a new one.
        val viewModel = ViewModelProvider(activity)[KeypadSetupCompleteViewModel::class.java]
        // A null value also ends the wait, since only Processing keeps it going.
        waitUntil(500, 10) { viewModel.houseId.value !is ViewModelResult.Processing }
        return viewModel.houseId.value
    }

    @Test
    fun findsTheHouseOfTheLockTheKeypadWentOn() {
        post("locks", """{"LockID":"L1","HouseID":"H1","LockName":"Front door"}""")
        val result = houseIdOf("L1")
        assertTrue(result is ViewModelResult.Success)
        assertEquals("H1", (result as ViewModelResult.Success).value)
    }

    @Test
    fun aLockTheCloudDoesNotKnowLeavesNoHouse() {
        assertTrue(houseIdOf("no-such-lock") is ViewModelResult.Failure)
    }
}
