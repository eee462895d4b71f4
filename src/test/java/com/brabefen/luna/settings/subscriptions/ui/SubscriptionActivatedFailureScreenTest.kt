/*
 * Renders the subscription activation failure screen in a bare Robolectric activity for a given
 * error and checks which callback a button tap fires. The helper wires all three callbacks to add
 * fixed labels to one shared list. Each test then asserts on that exact list, which also proves no
 * other callback ran.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.settings.subscriptions.vm.ActivatingSubscriptionError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The activation error: a plan not active yet can be checked again, and either error can be closed. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionActivatedFailureScreenTest {

    private fun show(error: ActivatingSubscriptionError, taps: MutableList<String>): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SubscriptionActivatedFailureScreen(error, { taps += "again" }, { taps += "help" }, { taps += "close" })
        }
        // Runs pending main-thread work so the composition exists before a test looks for a button
        // by its text.
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun aPlanNotActiveYetIsCheckedAgain() {
        val taps = mutableListOf<String>()
        val activity = show(ActivatingSubscriptionError.ActivatingSubscriptionRenewableError, taps)
        click(activity, activity.getString(R.string.try_again))
        // A one-item list means the tap ran one callback, once.
        assertEquals(listOf("again"), taps)
    }

    @Test
    fun aFailedCheckCanBeClosed() {
        val taps = mutableListOf<String>()
        val activity = show(ActivatingSubscriptionError.ActivatingSubscriptionServerError, taps)
        click(activity, activity.getString(R.string.button_close))
        assertEquals(listOf("close"), taps)
    }
}
