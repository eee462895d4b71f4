package com.brabefen.luna.model

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.IntermediaryDatabase
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.subscription.SubscriptionCreateOrderRequest
import com.brabefen.luna.model.subscription.SubscriptionReservationsRequest
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.config.FlowManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

/** The lock screen's cloud-video subscription banner, against the cloud stand-in (which takes no payment). */
@RunWith(RobolectricTestRunner::class)
class VideoStreamEntranceViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A separate in-memory Room database serves as LockRepository's DAO; it is closed in tearDown.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), LunaDatabase::class.java
    ).allowMainThreadQueries().build()
    /**
     * Lazy, so the wrapper is first built inside a test body, after setUp has stored the access
     * token.
     */
    private val wrapper by lazy { BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()) }
    private val saved = mutableListOf<LockData>()
    /**
     * The current user before the test, restored in tearDown.
     */
    private val userBefore = User.currentUser()
    private lateinit var userId: String

    @Before
    fun setUp() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        AppFeaturesModel.create(JsonParser.parseString("""{"enableLockSubscription":true}""").asJsonObject)
        // Queues an empty async transaction on the intermediary database and waits up to five
        // seconds for it to run. This proves the database's transaction queue is working before
        // lock rows are saved, and the assertion fails setup if it does not run in time.
        val written = CountDownLatch(1)
        FlowManager.getDatabase(IntermediaryDatabase::class.java).beginTransactionAsync { written.countDown() }.execute()
        assertTrue(written.await(5, TimeUnit.SECONDS))
        val account = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users")
                .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        userId = account["userId"].asString
        User.setCurrentUser(User(userId))
    }

    @After
    fun tearDown() {
        saved.forEach { it.delete() }
        database.close()
        User.setCurrentUser(userBefore)
    }

    /** A lock with a camera in house H1, stored with its capabilities; [owner] holds it as owner. */
    private fun storedCameraLock(id: String, owner: String) {
        val lock = Lock(JsonParser.parseString(
            """{"LockID":"$id","LockName":"Front","HouseID":"H1","users":{"$owner":{"UserType":"superuser"}}}"""
        ).asJsonObject)
        saved += LockData(lock).also { it.save() }
        // The doorbell capability is saved in the local capability store under the lock's id,
        // separately from the lock row.
        LockCapabilitiesRepository(wrapper).getLocal().saveDeviceCapabilities(id, LockCapabilities().apply { hasDoorbell = true })
    }

    private fun subscriptions() = SubscriptionRepository(BrabeFenAPIRestAdapter.getAPI(), Dispatchers.IO)

    /**
     * Builds a fresh repository and view model for each check, passing the lock id in a
     * SavedStateHandle under the key the view model reads. It starts the status request and waits
     * up to 500 ms for a state. A null result means no state arrived.
     */
    private fun bannerOf(lockId: String): Boolean? {
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        val vm = VideoStreamEntranceViewModel(
            SavedStateHandle(mapOf("com.brabefen.lock_extras_key" to lockId)), locks, subscriptions(), Dispatchers.IO
        )
        vm.getLockSubscriptionStatus()
        waitUntil(500) { vm.subscriptionStatusUiState.value != null }
        return vm.subscriptionStatusUiState.value?.isShowBanner
    }

    @Test
    fun ownerOfALockWithoutAPaidSubscriptionSeesTheBanner() {
        storedCameraLock("L1", userId)
        assertEquals(true, bannerOf("L1"))

        // An order the stand-in never sees paid leaves the lock without an active subscription.
        val order = runBlocking {
            val reserved = subscriptions().reservations(SubscriptionReservationsRequest("H1", "S1", "P1")).valueOrNull()!!
            subscriptions().createOrder(SubscriptionCreateOrderRequest(userId, "L1", "C1", reserved.inventoryCode))
        }
        // Success here only means the order was created. The banner check after it is what shows
        // the lock is still unsubscribed.
        assertTrue(order is AuResult.Success)
        assertEquals(true, bannerOf("L1"))
        assertTrue(runBlocking { subscriptions().wechatPayment(com.brabefen.luna.model.subscription.PaymentRequest("x")) } is AuResult.Failure)

        cloud.stop()
        assertEquals(false, bannerOf("L1"))
    }

    @Test
    fun aLockTheUserDoesNotOwnShowsNoBanner() {
        // The current user is not listed on L2, so no banner shows even though the lock has the
        // doorbell capability.
        storedCameraLock("L2", "someone-else")
        assertEquals(false, bannerOf("L2"))
    }
}
