/*
 * Opens HouseActivity on the activity feed by the alarm navigation extra, after storing the house
 * locally and storing a feed of events for house H1 on the cloud rule. runUntil steps the main
 * looper one task at a time until the list rows show the events' titles. The first test taps a
 * camera event's video and checks the playback intent. The second replaces the feed and pops it
 * back from the back stack. online must run first, since the feed loads only with an internet
 * capability.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackActivity
import com.brabefen.luna.model.House
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.house.activitylog.CameraEventDetail
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The house's activity feed, opened as the house list opens it from an alarm's notification: the
 * house's events are listed under their day, and a camera event with a recording opens its clip.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityFeedFragmentTest {

    /**
     * Its base URL is where putFeed stores the events that the app's feed request then reads.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Stores the feed for house H1 only, with a PUT of the JSON, and fails at once unless the
     * cloud answers 200.
     */
    private fun putFeed(json: String) {
        val connection = URL(cloud.baseUrl() + "houses/H1/activities").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    /**
     * Runs the main looper one task at a time until [done]: while the feed refreshes, its spinner
     * asks for frames without end, so the looper is never run until idle.
     */
    private fun runUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // The loop stops after 20,000 rounds even if done is never reached. The test's next check
        // then fails on the list's contents. Sleeping while the looper is idle gives background
        // threads time to post their results.
        repeat(20_000) {
            if (done()) return
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /**
     * Only the rows the list has laid out are returned, so rows off screen are not included.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** The phone is on a network that reaches the internet (the feed loads only then). */
    private fun online() {
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is set on the active network, which is the one the app checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun theFeedListsTheHousesEventsAndACameraEventOpensItsClip() {
        online()
        Luna.getApp().initToLevel(1)
        HouseData(House("H1", "Home")).save()
        // E1 is 10,000,000 ms newer than E2. Only E2 has a device, a thumbnail and doorbell
        // recording fields, so it is the event with a clip.
        putFeed(
            """{"events":[
              {"id":"E1","eventType":"lock","timestamp":1700000000000,"title":"Front door unlocked","action":"unlock"},
              {"id":"E2","eventType":"doorbell","timestamp":1699990000000,"title":"Motion at the porch","action":"motion",
               "deviceID":"D1","attachment":"http://localhost/thumbs/E2.jpg","doorbell":{"dvrID":"R2","contentToken":"t2"}}
            ]}"""
        )
        // The alarm navigation extra makes the house open on the feed instead of the device pages.
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "H1")
            .putExtra(KeychainActivity.ALARM_NAVIGATION, KeychainActivity.NAVIGATE_TO_ACTIVITY_FEED)
        // Going as far as visible attaches the activity's window, so the list lays out rows that
        // rows can read.
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).create().start().resume().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_activity_feed)
        // Rows without a content text, such as day headings, are skipped, so only the event titles
        // are counted.
        val texts = { rows(list).mapNotNull { it.findViewById<TextView>(R.id.tv_content)?.text?.toString() } }
        runUntil { texts().size == 2 }

        // Newest first: E1's later timestamp puts it above E2.
        assertEquals(listOf("Front door unlocked", "Motion at the porch"), texts())
        rows(list).first { it.findViewById<TextView>(R.id.tv_content)?.text?.toString() == "Motion at the porch" }
            .findViewById<View>(R.id.video).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CameraVideoPlaybackActivity::class.java.name, started.component?.className)
        val detail = started.getParcelableExtra(CameraVideoPlaybackActivity.EXTRA_EVENT_DETAIL, CameraEventDetail::class.java)
        // The detail must carry E2's recording id and device id, so the clip opened belongs to the
        // tapped event.
        assertTrue(detail?.dvrId == "R2" && detail.deviceId == "D1")
    }

    /** The feed's view made again, as when the user comes back to the feed from the back stack: the events are listed again. */
    @Test
    fun theFeedBackFromTheBackStackListsTheEventsAgain() {
        online()
        Luna.getApp().initToLevel(1)
        HouseData(House("H1", "Home")).save()
        putFeed("""{"events":[{"id":"E1","eventType":"lock","timestamp":1700000000000,"title":"Front door unlocked","action":"unlock"}]}""")
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "H1")
            .putExtra(KeychainActivity.ALARM_NAVIGATION, KeychainActivity.NAVIGATE_TO_ACTIVITY_FEED)
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).create().start().resume().visible().get()
        val texts = { rows(activity.findViewById(R.id.rv_activity_feed)).mapNotNull { it.findViewById<TextView>(R.id.tv_content)?.text?.toString() } }
        runUntil { texts().isNotEmpty() }
        // Adding to the back stack replaces the feed and destroys its view while the fragment
        // itself is kept.
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, Fragment()).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()

        // Popping brings the feed back and builds its view again, so the rows must be filled a
        // second time.
        activity.supportFragmentManager.popBackStackImmediate()
        runUntil { texts().isNotEmpty() }
        assertEquals(listOf("Front door unlocked"), texts())
    }
}
