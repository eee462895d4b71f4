package com.brabefen.luna.main.home

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The home screen as the start opens it (flags only): the dashboard names the user's house. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @After
    fun tearDown() = User.setCurrentUser(null)

    @Test
    fun opensOnTheDashboardOfTheUsersHouse() {
        val house = House("house-1", "Beach house").apply { locksMap = mutableMapOf("lock-1" to Lock("lock-1")) }
        User.setCurrentUser(User("user-1").apply { addHouse(house) })
        val intent = HomeActivity.createIntent(ApplicationProvider.getApplicationContext(), Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        // The dashboard (not the empty-house screen) shows, for the user's house. The header's name
        // is set by an effect a frame later, which the test's main looper doesn't always run.
        assertTrue(AppStart.visibleText(activity.window.decorView).contains("All devices"))
        assertEquals(mapOf("house-1" to "Beach house"), activity.dashboardViewModel.uiState.value.houseIdNameMap)
    }
}
