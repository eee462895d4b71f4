package com.brabefen.luna.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

/**
 * Adds keyboard visibility state listener to specific activity.
 */
fun Activity.addKeyboardStateListener(listener: OnKeyboardVisibilityListener) {
    val activityRoot = findViewById<FrameLayout>(android.R.id.content)
    var usableHeightPrevious = DEFAULT_USABLE_HEIGHT_PREVIOUS
    val childOfContent = activityRoot?.getChildAt(DEFAULT_CHILD_VIEW_INDEX)
    // Runs on every layout pass. The last usable height lives in this closure, so the listener
    // hears only of changes. If the content view has no child, nothing is attached.
    childOfContent?.viewTreeObserver?.addOnGlobalLayoutListener {
        checkKeyboardVisibility(
                childOfContent,
                usableHeightPrevious,
                listener
        ).apply {
            usableHeightPrevious = this
        }
    }
}

/**
 * Checks the visibility of the keyboard.
 *
 * Function notifies keyboard state using specified listener if keyboard height has been changed.
 *
 * @see addKeyboardStateListener
 */
private fun checkKeyboardVisibility(
        childOfContent: View,
        usableHeightPrevious: Int,
        keyboardVisibilityListener: OnKeyboardVisibilityListener
): Int {
    val usableHeightSansKeyboard = getVisibleFrameHeight(childOfContent)
    // The starting value of 0 means the first layout pass normally reports a state.
    if (usableHeightSansKeyboard != usableHeightPrevious) {
        val heightDiff = childOfContent.rootView.height - usableHeightSansKeyboard
        val windowHeight = childOfContent.rootView.height
        // The keyboard counts as shown when more than a quarter of the root height is hidden. For
        // example, root 2000 px and visible 1200 px gives 800 > 500, so it is shown.
        if (heightDiff > windowHeight / RATIO_WINDOW_HEIGHT) {
            keyboardVisibilityListener.onKeyboardShow()
        } else {
            keyboardVisibilityListener.onKeyboardHide()
        }
        return usableHeightSansKeyboard
    }
    return usableHeightPrevious
}

/**
 * Gets visible part of specified view.
 */
private fun getVisibleFrameHeight(mChildOfContent: View): Int {
    val r = Rect()
    mChildOfContent.getWindowVisibleDisplayFrame(r)
    // The visible frame shrinks when the soft keyboard covers the window, so this height drops
    // while it is open.
    return r.bottom - r.top
}

/**
 * Compares the difference between the bottom position of the window and the bottom position
 * of visible frame with window height.
 *
 * @see addKeyboardStateListener
 */
const val RATIO_WINDOW_HEIGHT = 4

/**
 * Default usable height previous.
 *
 * @see addKeyboardStateListener
 */
const val DEFAULT_USABLE_HEIGHT_PREVIOUS = 0

/**
 * Default child view index.
 *
 * @see addKeyboardStateListener
 */
const val DEFAULT_CHILD_VIEW_INDEX = 0

/** Shows and hides the soft keyboard. */
object KeyboardUtils {

    /** Focuses [view] and opens the keyboard on it. */
    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Closes the keyboard of [activity]'s focused view, if any. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
