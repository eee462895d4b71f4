/*
 * Draws the design system's input fields in a Robolectric activity with native graphics and
 * inspects the result through pixels and Compose semantics. redPixels renders one composable
 * inside MainTheme, draws the decor view into a bitmap and counts pixels that exactly equal
 * red400. textField finds the single semantics node that accepts SetSelection. The selector test
 * compares the label's bounds with the drawn rows of the chevron that follows it.
 */
package com.pelnetro.design.composables

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextRange
import com.brabefen.luna.nodes
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.red400
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The design system's input fields, drawn: what their error state shows, where their cursor stays and where a selector's label sits. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputFieldsTest {

    @Test
    fun aSearchInputWithHintAndNoErrorHasNoErrorBorder() {
        // With no error, not one pixel may be exactly the error red, so the border and the hint
        // must use other colours.
        assertEquals(0, redPixels { PelneTroSearchInputWithHint(value = "", onValueChange = {}, hint = "") })
    }

    @Test
    fun aPasswordInputWithHintAndNoErrorHasNoErrorBorder() {
        assertEquals(0, redPixels { PelneTroPasswordInputWithHint(value = "", onValueChange = {}, hint = "") })
    }

    @Test
    fun anInputWithHintAndNoErrorShowsItsHintInTheNormalColour() {
        // The hint text reads like an error message, but with no error set it must still not be
        // drawn in red400.
        assertEquals(0, redPixels { PelneTroInputWithHint(value = "", onValueChange = {}, hint = "Name is too short") })
    }

    @Test
    fun aRequiredNameInputKeepsTheCursorWhereItIsMoved() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MainTheme { PelneTroNameInputField(value = "abc", onValueChange = {}, isRequired = true) } }
        ShadowLooper.idleMainLooper()
        // Moves the cursor to offset 1 through the semantics action (start 1, end 1, false); the
        // !! fails the test if the action is missing.
        textField(activity.window.decorView).config[SemanticsActions.SetSelection].action!!(1, 1, false)
        ShadowLooper.idleMainLooper()
        // onValueChange ignores every change, and the node is looked up again after recomposition.
        // The field must still report a collapsed selection at 1 rather than jumping back to the
        // end.
        assertEquals(TextRange(1), textField(activity.window.decorView).config[SemanticsProperties.TextSelectionRange])
    }

    @Test
    fun aSelectorCentresItsLabelOnTheChevronThatFollowsIt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MainTheme { Selector(label = "Abc", enabled = true, isError = false, onClick = {}) } }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        // The selector must have exactly one node with text, its label.
        val label = nodes(root).single { SemanticsProperties.Text in it.config }.boundsInRoot
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The chevron starts 12dp after the label's end and is 24dp wide; the gap before it shows the background.
        val density = activity.resources.displayMetrics.density
        // Chevron columns: at density 1 with label.right at 100, this covers x from 112 up to but
        // not including 136.
        val chevron = (label.right + 12 * density).toInt() until (label.right + 36 * density).toInt()
        // The background colour is sampled 2 dp right of the label, on the label's top row, inside
        // the gap before the chevron.
        val background = bitmap.getPixel((label.right + 2 * density).toInt(), label.top.toInt())
        // Only the top 48 dp are scanned; a row counts if any chevron column differs from the
        // background there.
        val chevronRows = (0 until (48 * density).toInt()).filter { y -> chevron.any { x -> bitmap.getPixel(x, y) != background } }
        // Midpoint of the chevron's rows: first 10 and last 25 give (10 + 25 + 1) / 2 = 18f, which
        // must equal the label's centre y exactly.
        assertEquals((chevronRows.first() + chevronRows.last() + 1) / 2f, label.center.y)
    }

    /** The one field of the text fields' semantics that can take a cursor. */
    private fun textField(view: View): SemanticsNode =
        nodes(view).single { SemanticsActions.SetSelection in it.config }

    /** How many pixels of [content], drawn, are of the error colour. */
    private fun redPixels(content: @Composable () -> Unit): Int {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MainTheme { content() } }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Only exact matches count, so edge pixels blended toward the background are not included.
        return pixels.count { it == red400.toArgb() }
    }
}
