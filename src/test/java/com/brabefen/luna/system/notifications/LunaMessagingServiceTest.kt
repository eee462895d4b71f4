/*
 * Feeds push payloads straight to the messaging service and reads back what the shadow
 * notification manager holds, as title and channel pairs. The signed-in user and stored user id
 * are captured when the test instance is built and restored after each test. Payload fields pick
 * the outcome: a version 2 doorbell press, a push while signed out, a plain titled message, and a
 * version 2 critical alarm status.
 */
package com.brabefen.luna.system.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.CriticalNotificationActivity
import com.brabefen.luna.model.User
import com.brabefen.luna.system.LunaConfig
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes handed to the app's messaging service, as the host would, end as notifications by payload version. */
@RunWith(RobolectricTestRunner::class)
class LunaMessagingServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Read at construction, before setUp or the test changes it; JUnit builds a new instance for
     * each test.
     */
    private val userBefore = User.currentUser()
    private val userIdBefore = LunaConfig.getConfig().currentUserID

    @Before
    fun setUp() {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
    }

    @After
    fun tearDown() {
        User.setCurrentUser(userBefore)
        LunaConfig.getConfig().currentUserID = userIdBefore
    }

    private fun push(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("app@fcm").apply { data.forEach { (k, v) -> addData(k, v) } }.build()
        // setupService creates a new service and runs its onCreate for each push.
        Robolectric.setupService(LunaMessagingService::class.java).onMessageReceived(message)
    }

    private fun shown() = notifications.allNotifications.map {
        it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() to it.channelId
    }

    @Test
    fun aDoorbellPressShowsOnTheDoorbellChannelTitledWithItsHouse() {
        User.setCurrentUser(User("u1"))
        push("version" to "2", "status" to "buttonpush", "message" to "Someone is at the door",
            "doorbellID" to "D1", "houseName" to "Beach house", "houseID" to "H1")
        assertEquals(
            listOf("Beach house" to ChannelManager.getChannelId(ChannelManager.ChannelType.DOORBELL_CALL_NOTIFICATION)),
            shown()
        )
    }

    @Test
    fun aCriticalAlarmOpensItsFullScreenAndNothingShowsSignedOut() {
        User.setCurrentUser(null)
        push("version" to "1", "title" to "Hello", "message" to "Hi")
        // With no user signed in, the push shows nothing even though it has a title.
        assertTrue(shown().isEmpty())

        User.setCurrentUser(User("u1"))
        // This payload carries no version and still shows, titled from its title field.
        push("title" to "Lock", "message" to "Front door unlocked")
        assertEquals("Lock", shown().single().first)

        // The status is taken from the alarm channel list itself, so the push counts as a critical
        // alarm.
        val critical = com.brabefen.luna.alarms.AlarmNotifications.alarmNotificationsChannel.first()
        push("version" to "2", "status" to critical, "message" to "Smoke detected", "houseID" to "H1")
        // single fails unless exactly one of all notifications shown so far has a full-screen
        // intent.
        val fullScreen = notifications.allNotifications.single { it.fullScreenIntent != null }.fullScreenIntent
        assertEquals(CriticalNotificationActivity::class.java.name, shadowOf(fullScreen).savedIntent.component?.className)
    }
}
