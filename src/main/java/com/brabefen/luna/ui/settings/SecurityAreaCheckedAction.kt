package com.brabefen.luna.ui.settings

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

/**
 * Marks [area] as selected whenever its checked state changes and reports the selection.
 */
class SecurityAreaCheckedAction(
    private val area: SecurityArea,
    private val onSelect: (SecurityArea?) -> Unit,
    private val selected: MutableState<SecurityArea?>
) : (Boolean) -> Unit {

    fun onCheckedChange(isChecked: Boolean) {
        // Any change, checked or unchecked, selects this area. It is stored before the read below
        // so onSelect sees the update.
        setSelectedArea(selected, area)
        onSelect(getSelectedArea(selected))
    }

    override fun invoke(isChecked: Boolean) {
        onCheckedChange(isChecked)
    }
}
