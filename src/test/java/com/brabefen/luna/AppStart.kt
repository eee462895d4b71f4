package com.brabefen.luna

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): runs the cloud stand-in, launches the manifest's launcher activity as Android does, follows the
 * activities it starts, prints the name and visible text of the screen that ends up showing, and saves
 * a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    /** The cloud stand-in runs beside the app, with the app's API root pointed at it. */
    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun start() {
        val screen = launch()
        println("Screen: ${screen.javaClass.name}")
        println("Text: " + visibleText(screen.window.decorView).joinToString(" | "))
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: target/start-screen.png")
    }

    companion object {
        /** Starts the launcher activity and each activity started after it; returns the last one showing. */
        fun launch(): Activity {
            val app = ApplicationProvider.getApplicationContext<Luna>()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
            var intent: Intent? = main.setClassName(app, info.name)
            var shown: Activity? = null
            // Starts that screens of the test asked for before this launch are not this launch's.
            while (shadowOf(app).nextStartedActivity != null) Unit
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                ShadowLooper.idleMainLooper()
                // The launcher routes a signed-out user once the onboarding screen, chosen off the main thread, is known.
                if (shown == null) waitUntil { activity.isFinishing || shadowOf(activity).peekNextStartedActivity() != null }
                if (!activity.isFinishing || shown == null) shown = activity
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            }
            return shown!!
        }

        fun visibleText(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewRootForTest -> composeText(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun composeText(node: SemanticsNode): List<String> =
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } + node.children.flatMap { composeText(it) }
    }
}
