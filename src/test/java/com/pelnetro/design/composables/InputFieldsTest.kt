package com.pelnetro.design.composables

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.red400
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The design system's input fields, drawn: what their error state shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputFieldsTest {

    @Test
    fun aSearchInputWithHintAndNoErrorHasNoErrorBorder() {
        assertEquals(0, redPixels { PelneTroSearchInputWithHint(value = "", onValueChange = {}, hint = "") })
    }

    @Test
    fun aPasswordInputWithHintAndNoErrorHasNoErrorBorder() {
        assertEquals(0, redPixels { PelneTroPasswordInputWithHint(value = "", onValueChange = {}, hint = "") })
    }

    @Test
    fun anInputWithHintAndNoErrorShowsItsHintInTheNormalColour() {
        assertEquals(0, redPixels { PelneTroInputWithHint(value = "", onValueChange = {}, hint = "Name is too short") })
    }

    /** How many pixels of [content], drawn, are of the error colour. */
    private fun redPixels(content: @Composable () -> Unit): Int {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MainTheme { content() } }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.count { it == red400.toArgb() }
    }
}
