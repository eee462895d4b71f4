package com.brabefen.luna.model

import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.system.LunaConfig
import org.junit.Assert.assertEquals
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
}
