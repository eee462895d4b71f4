package text.selection

import androidx.compose.foundation.text.selection.SelectableInfo

/**
 * A member extension, so offsetFor can be called only inside the scope of an implementation, such
 * as with(source) { info.offsetFor(i) }.
 */
internal interface SelectionOffsetSource {
    /** Resolves [offset] within this selectable to a packed Long value. */
    fun SelectableInfo.offsetFor(offset: Int): Long
}
