package text.selection

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.platform.ViewConfiguration

/**
 * Counts consecutive clicks spaced within [ViewConfiguration.doubleTapTimeoutMillis] of each other.
 *
 * @param viewConfiguration The view configuration used to determine whether two clicks were done in quick
 * succession or not.
 */
internal class ClickCounter(
    private val viewConfiguration: ViewConfiguration,
) {
    /** The last tracked click. */
    private var previousClick: PointerInputChange? = null

    /** The current click count. */
    var clickCount = 0
        /**
         * Only onPointerEvent can change the count; callers can only read it.
         */
        private set

    /** Whether [currClick] lies within the tap slop of [prevClick]. */
    fun isWithinSlop(
        prevClick: PointerInputChange,
        currClick: PointerInputChange,
    ): Boolean {
        return (currClick.position - prevClick.position).getDistance() < viewConfiguration.touchSlop
    }

    /** Whether [currClick] is within [viewConfiguration]'s [ViewConfiguration.doubleTapTimeoutMillis] of [prevClick]. */
    fun isWithinDoubleTapTime(
        prevClick: PointerInputChange,
        currClick: PointerInputChange,
    ): Boolean {
        // Strict comparison: with a 300 ms timeout, clicks at 1000 and 1300 ms start a new
        // sequence.
        return currClick.uptimeMillis - prevClick.uptimeMillis < viewConfiguration.doubleTapTimeoutMillis
    }

    /** Keeps track of the number of consecutive clicks */
    fun onPointerEvent(event: PointerEvent) {
        val prevClick = previousClick
        // Only the first change is counted, and an event with no changes throws.
        val currClick = event.changes[0]

        // The null check short-circuits first, so both checks get a non-null click. Three quick
        // clicks within slop give counts 1, 2, 3.
        clickCount =
            if (prevClick === null || !isWithinDoubleTapTime(prevClick, currClick) || !isWithinSlop(prevClick, currClick)) {
                // Reset the click counter if we are sure we are not part of a consecutive click sequence;
                1
            } else {
                // At this point, we are sure previousClick has been initialized.
                clickCount + 1
            }

        // Stored even after a reset, so each click is compared with the one just before it, not
        // with the first in the sequence.
        previousClick = currClick
    }
}
