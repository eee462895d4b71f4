/*
 * Checks that SingleTask passes a Play services Task's result or failure to its subscriber, and
 * builds a new task for each subscription.
 */
package com.brabefen.luna.commons

import android.os.Looper
import com.google.android.gms.tasks.Tasks
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

/** A Play services Task reaches the Single's subscriber as a value or as an error, once per subscription. */
@RunWith(RobolectricTestRunner::class)
class SingleTaskTest {

    @Test
    fun successAndFailureReachTheSubscriber() {
        var calls = 0
        // The factory counts its calls, so the check below shows that two subscriptions built two
        // tasks and did not share one.
        val single = SingleTask { calls++; Tasks.forResult("scanned") }
        val first = single.test()
        val second = single.test()
        // Idling the main looper lets the completed tasks reach both subscribers before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle()
        first.assertValue("scanned")
        second.assertValue("scanned")
        check(calls == 2) { "each subscription starts its own task, got $calls" }

        val failed = SingleTask<String> { Tasks.forException(IOException("camera")) }.test()
        shadowOf(Looper.getMainLooper()).idle()
        failed.assertError(IOException::class.java)
    }
}
