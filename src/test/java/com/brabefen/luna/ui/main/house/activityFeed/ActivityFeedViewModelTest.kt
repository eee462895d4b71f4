/*
 * Tests ActivityFeedViewModel built by hand against the cloud rule and an in-memory Room database.
 * refreshed starts a refresh for a house and blocks until the view state leaves Refreshing. One
 * test stores a page of three events and checks the day headings, the end of page flag and the
 * next page cursor. The other checks that a house with no feed ends in Failure.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.database.LunaDatabase
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.house.activityFeed.ActivityFeedViewModel.ViewState
import com.brabefen.luna.ui.main.house.activityFeed.adapter.BaseEntity
import com.brabefen.luna.waitUntil
import com.quabevan.BrabeFen
import com.quabevan.data.HouseRepo
import kotlinx.coroutines.Dispatchers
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

/** The house's activity feed: a page of the cloud's events, grouped under their day, and its failure state. */
@RunWith(RobolectricTestRunner::class)
class ActivityFeedViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Held in memory and allowed on the main thread, so the lock repository can run its queries
     * wherever the test calls it. Each test gets a new one.
     */
    private val database = Room.inMemoryDatabaseBuilder(app, LunaDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun tearDown() = database.close()

    /**
     * Wires the repositories by hand with IO dispatchers. The lock repository is built on the
     * database's lock DAO and a bridge repository.
     */
    private fun viewModel(): ActivityFeedViewModel {
        val client = BrabeFen.restClient()
        val wrapper = BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())
        val locks = LockRepository(
            wrapper, Dispatchers.IO, database.lockDao(),
            BridgeRepository(wrapper, Dispatchers.IO, BridgeCapabilitiesRepository(wrapper)), LockCapabilitiesRepository(wrapper)
        )
        return ActivityFeedViewModel(ActivityFeedRepository(client), HouseRepository(HouseRepo(client)), locks, app, Dispatchers.IO)
    }

    /**
     * Returns the first state that is neither null nor Refreshing, or whatever state is present
     * once waitUntil gives up.
     */
    private fun ActivityFeedViewModel.refreshed(houseId: String): ViewState? {
        refreshData(houseId)
        waitUntil(500) { viewState.value != null && viewState.value !is ViewState.Refreshing }
        return viewState.value
    }

    @Test
    fun aPageOfEventsComesUnderItsDayAndKeepsTheNextPagesCursor() {
        val now = System.currentTimeMillis()
        // Two events fall within one second of now, and the third is three days older. The five
        // expected items are a heading, two events, a heading and an event. The nextPage link
        // carries end=older-1.
        val page = """{"nextPage":"https://cloud/houses/h1/activities?end=older-1","events":[
            {"id":"e1","eventType":"lock","timestamp":$now,"title":"Locked"},
            {"id":"e2","eventType":"lock","timestamp":${now - 1000},"title":"Unlocked"},
            {"id":"e3","eventType":"lock","timestamp":${now - 3 * 86_400_000L},"title":"Locked"}]}"""
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "houses/h1/activities")
                .put(page.toRequestBody("application/json".toMediaType())).build()
        ).execute().close()

        val viewModel = viewModel()
        val state = viewModel.refreshed("h1") as ViewState.RefreshedActivityFeed
        assertEquals(listOf(BaseEntity.DateEntity::class, BaseEntity.EventEntity::class, BaseEntity.EventEntity::class,
            BaseEntity.DateEntity::class, BaseEntity.EventEntity::class), state.events.map { it::class })
        // An event that opens a new day is filed under that day's heading
        assertEquals((state.events[3] as BaseEntity.DateEntity).title, (state.events[4] as BaseEntity.EventEntity).dataTitle)
        // The page has a nextPage link, so it is not the end of the feed.
        assertEquals(false, state.isEndOfPage)
        // The cursor is the end parameter of the nextPage link, older-1, not the whole URL.
        assertEquals("older-1", viewModel.endCursor)
    }

    @Test
    fun aFeedTheCloudCannotGiveIsAFailure() {
        // Nothing was put on the cloud for this house id, so the refresh ends in Failure rather
        // than an empty feed.
        assertTrue(viewModel().refreshed("no-such-house") is ViewState.Failure)
    }
}
