/*
 * Runs the lock-determination screen against the cloud rule. A test stores a questionnaire's JSON
 * under its id, opens the activity with that id and taps answers by their visible text. waitFor
 * steps frames until a condition holds, and tapWhenShown builds on it, so each tap waits for its
 * page to be drawn. The offline test stops the server before opening the screen.
 */
package com.brabefen.luna.ui.setup.lock.determination

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import com.brabefen.luna.model.setup.determinator.ValueParameter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock-determination questionnaire: loaded from the cloud, followed answer by answer, its result handed back. */
@RunWith(RobolectricTestRunner::class)
class DeterminationActivityTest {

    /**
     * cloud.put registers the JSON body the activity gets when it loads the questionnaire from
     * that path.
     */
    @get:Rule
    val cloud = CloudApiRule()
    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * The app is brought to level 1 before the activity is built, since the screen starts loading
     * as soon as it is created.
     */
    private fun open(questionnaireId: String): Activity {
        app.initToLevel(1)
        val intent = Intent(app, DeterminationActivity::class.java).putExtra(DeterminationActivity.QUESTIONNAIRE_ID, questionnaireId)
        return Robolectric.buildActivity(DeterminationActivity::class.java, intent).setup().get()
    }

    /**
     * Draws frames (the loading page's spinner never idles) until [condition] holds. The activity is built with the
     * questionnaire on its way: setup() idles the looper until the spinner's page is gone.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // Once the condition holds, ten more frames let the page settle before the caller
            // acts; the early return skips the sleep.
            if (condition()) return repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            Thread.sleep(20)
        }
        // Unlike a silent timeout, this fails the test at the wait that never ended.
        throw AssertionError("never came")
    }

    private fun Activity.tapWhenShown(text: String) {
        waitFor { text in texts(this) }
        click(this, text)
    }

    @Test
    fun theAnswersLeadToTheSensorsMountingWhichComesBack() {
        // Trace: Start opens q1; "Two" points to q2; "Yes" on q2 carries setting magnet, so Finish
        // returns RESULT_OK with Setting(MAGNET). Answering "One" would have ended at tilt.
        cloud.put("devices/determination/dps", """{"firstQuestion":"q1",
            "startScreen":{"text":"Which sensor do you have?","buttonText":"Start"},
            "endScreen":{"text":"All set","buttonText":"Finish"},
            "questionnaire":{
              "q1":{"questionText":"Does it have two parts?","answers":[{"text":"One","setting":"tilt"},{"text":"Two","destination":"q2"}]},
              "q2":{"questionText":"Is one a magnet?","answers":[{"text":"Yes","setting":"magnet"}]}}}""")
        val activity = open("dps")
        activity.tapWhenShown("Start")
        activity.tapWhenShown("Two")
        activity.tapWhenShown("Yes")
        activity.tapWhenShown("Finish")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val selection = shadowOf(activity).resultIntent.getParcelableExtra<DeterminatorSelection>(DeterminationActivity.EXTRA_SELECTION)
        assertEquals(DeterminatorSelection.Setting(ValueParameter.MAGNET), selection)
    }

    @Test
    fun anUnreachableCloudShowsTheErrorWithARetry() {
        // With the server stopped before the screen opens, the first load fails and the page shows
        // the unknown-error text next to a retry button.
        cloud.stop()
        val offline = open("dps")
        waitFor { app.getString(R.string.try_again) in texts(offline) }
        assertTrue(app.getString(R.string.error_unknown) in texts(offline))
    }
}
