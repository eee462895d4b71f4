package com.brabefen.luna.model

import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.system.LunaConfig
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in user is what LandingPage finds on the next start. */
@RunWith(RobolectricTestRunner::class)
class UserSessionTest {

    @Test
    fun signedInUserIsKeptForTheNextStartButAPlaceholderIsNot() {
        val login = BrabeFenAPIClient.LoginResponse().apply {
            userId = "user-1"
            email = listOf("one@example.com")
        }
        User.setCurrentUser(User(login))
        assertEquals("user-1", LunaConfig.getConfig().currentUserID)
        assertEquals("one@example.com", User.currentUser().bestIdentifier)

        // LandingPage's stand-in user (no cached data) leaves the stored session alone
        User.setCurrentUser(User())
        assertEquals("user-1", LunaConfig.getConfig().currentUserID)
    }

    /** A 401 signs the user out: the next start finds no session. */
    @Test
    fun signingOutForgetsTheSession() {
        LunaConfig.getConfig().accessToken = "token"
        User.setCurrentUser(User("user-2"))

        User.currentUser().logoutRx(ApplicationProvider.getApplicationContext(), true).blockingGet()

        assertNull(User.currentUser())
        assertNull(LunaConfig.getConfig().accessToken)
        assertNull(LunaConfig.getConfig().currentUserID)
    }
}
