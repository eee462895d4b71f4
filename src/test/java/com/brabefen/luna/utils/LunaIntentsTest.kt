package com.brabefen.luna.utils

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Leaving a flow to a house rebuilds the stack as dashboard, then the house page asked for. */
@RunWith(RobolectricTestRunner::class)
class LunaIntentsTest {

    @Test
    fun houseTaskIsDashboardThenHouseWithItsDevice() {
        Luna.getApp().initToLevel(2) // as the launcher does first: the dashboard's choice reads the local database
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intents = LunaIntents.clearActivityStackToHouseTaskBuilder(context, "house-1", "hub-1", true).intents

        assertEquals(2, intents.size)
        assertTrue(intents[0].flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("com.brabefen.luna.ui.main.house.HouseActivity", intents[1].component?.className)
        assertEquals("house-1", intents[1].getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY))
        assertEquals("hub-1", intents[1].getStringExtra(LunaIntents.DEVICE_EXTRAS_KEY))
        assertEquals(null, intents[1].getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))

        val settings = LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(context, "house-1").intents[1]
        assertEquals(LunaIntents.PAGE_SETTINGS, settings.getStringExtra(LunaIntents.HOUSE_PAGE_EXTRAS_KEY))
    }
}
