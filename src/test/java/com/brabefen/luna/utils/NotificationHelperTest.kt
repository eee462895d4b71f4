/*
 * Runs start-up level 1 and reads the registered notification channels back from the
 * NotificationManager, checking the critical alarm's sound, that the device-operation channel
 * exists and that the legacy alarm channel does not.
 */
package com.brabefen.luna.utils

import android.app.NotificationManager
import android.content.Context
import com.brabefen.luna.Luna
import com.brabefen.luna.system.notifications.ChannelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-up level 1 registers the app's notification channels; custom sounds come from this app's raw resources. */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    @Test
    fun startUpRegistersChannelsWithTheAppsOwnSounds() {
        val app = Luna.getApp()
        app.initToLevel(1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // getNotificationChannel returns null for an unregistered id, so the sound read below
        // would fail if level 1 skipped this channel.
        val alarm = manager.getNotificationChannel(ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_CRITICAL_NOTIFICATIONS))
        // The expected sound URI is built from the package name and a raw resource, so it points
        // into this app.
        assertEquals("android.resource://${app.packageName}/raw/yale_phoenix_alarm5_15s", alarm.sound.toString())
        assertNotNull(manager.getNotificationChannel(ChannelManager.getChannelId(ChannelManager.ChannelType.DEVICE_OPERATION)))
        // Level 1 must leave the legacy alarm channel unregistered.
        assertNull(manager.getNotificationChannel(ChannelManager.getChannelId(ChannelManager.ChannelType.ALARM_LEGACY_NOTIFICATIONS)))
    }
}
