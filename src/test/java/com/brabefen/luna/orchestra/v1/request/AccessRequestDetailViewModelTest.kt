/*
 * Drives AccessRequestDetailViewModel against the cloud served by CloudApiRule, built with a real
 * repository, user data store, IO dispatcher and analytics logger. The first test creates an
 * account and an access request over plain HTTP and passes the request's ID in through the
 * SavedStateHandle. It then walks approval through its checks: no door chosen, a door whose bridge
 * is offline, and an online door the cloud doesn't hold. The second test syncs one lock into the
 * app first, so the model's locks and locksByHouse have something to show. Each test awaits inited
 * before using the model.
 */
package com.brabefen.luna.orchestra.v1.request

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.analytics.LunaAnalyticsLogger
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.orchestra.util.simplified.BridgeInfo
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.orchestra.v1.repository.OrchestraRepositoryError
import com.brabefen.luna.orchestra.v1.repository.OrchestraV2Repository
import com.brabefen.luna.orchestra.v1.util.OrchestraUserDataStore
import com.brabefen.luna.orchestra.v1.util.OrchestraViewModelError
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

/** Approving a request needs a chosen door whose bridge is online, and a lock the cloud knows. */
@RunWith(RobolectricTestRunner::class)
class AccessRequestDetailViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Captured when the test instance is built, before the test sets its own user, so tearDown can
     * put the earlier user back.
     */
    private val userBefore = User.currentUser()

    @After
    fun tearDown() {
        User.setCurrentUser(userBefore)
    }

    /**
     * Posts JSON to the cloud and adds the x-access-token header only when a token is given. The
     * caller must close the response.
     */
    private fun post(path: String, body: String, token: String?): okhttp3.Response {
        val request = Request.Builder().url(cloud.baseUrl() + path).post(body.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return OkHttpClient().newCall(request.build()).execute()
    }

    @Test
    fun approvingNeedsADoorWithItsBridgeOnline() = runBlocking {
        // Signing up needs no token. The session token comes back in the response header.
        val token = post("users", """{"email":"owner@example.com","password":"pw"}""", null).use { it.header("x-access-token") }
        LunaConfig.getConfig().accessToken = token
        User.setCurrentUser(User("owner"))
        // The access request is created from an empty JSON body, and its accessID is read from the
        // response body.
        val accessId = post("orchestra/accessrequests", "{}", token).use {
            com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject.get("accessID").asString
        }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The request ID reaches the model through the SavedStateHandle key "accessRequest-ext",
        // wrapped in an ExtendedAccessRequest.
        val model = AccessRequestDetailViewModel(
            SavedStateHandle(mapOf("accessRequest-ext" to AccessRequestDetailActivity.ExtendedAccessRequest(accessId))),
            OrchestraV2Repository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())),
            OrchestraUserDataStore(app), Dispatchers.IO, LunaAnalyticsLogger()
        )
        // Nothing is asked of the model until its start-up work has completed.
        model.inited.await()
        // Reads the view-model error code from a Failure. A Failure with another error type gives
        // null, and a Success fails the cast.
        fun code(result: AuResult<Unit>) = ((result as AuResult.Failure).error as? OrchestraViewModelError)?.errorCode

        // With no lock selected, approval fails with code -9001.
        assertEquals(-9001, code(model.approveRequest()))
        val door = LockInfo("L1", "Front", LockInfo.HouseInfo("H1", "Home"), BridgeInfo("B1", BridgeInfo.STATUS_OFFLINE), null)
        model.setSelectedLock(door)
        // A selected lock whose bridge is offline fails with code 4.
        assertEquals(4, code(model.approveRequest()))

        // Online, but the cloud holds no such lock: the cloud refuses it.
        model.setSelectedLock(door.copy(bridgeInfo = BridgeInfo("B1", BridgeInfo.STATUS_ONLINE)))
        // This failure carries the repository's error type rather than an OrchestraViewModelError,
        // so it comes from the cloud call, not from the model's own checks.
        assertTrue((model.approveRequest() as AuResult.Failure).error is OrchestraRepositoryError)
    }

    /** Instructions saved for a lock show in the locks grouped by house too. */
    @Test
    fun savedInstructionsShowInTheLocksByHouse() = runBlocking {
        // Registers on the cloud a bridge that serves lock L9.
        cloud.post("bridges", """{"mfgBridgeID":"B-9","lockID":"L9","model":"CORONADO"}""")
        // Makes lock L9 known to the app for this account, so the model loads exactly one lock.
        syncLocksFromCloud(cloud, "owner9@example.com", """{"LockID":"L9","LockName":"Front"}""")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // An empty SavedStateHandle gives no access request, yet the lock lists still load.
        val model = AccessRequestDetailViewModel(
            SavedStateHandle(),
            OrchestraV2Repository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())),
            OrchestraUserDataStore(app), Dispatchers.IO, LunaAnalyticsLogger()
        )
        model.inited.await()

        // single() fails unless exactly one lock was loaded. The copy changes only the
        // description.
        assertTrue(model.saveLockInstructions(model.locks.single().copy(lockDescription = "Side gate")) is AuResult.Success)
        // Flattening every house group must give the saved description, so the grouped view
        // reflects the save as well.
        assertEquals(listOf("Side gate"), model.locksByHouse.value.values.flatten().map { it.lockDescription })
    }
}
