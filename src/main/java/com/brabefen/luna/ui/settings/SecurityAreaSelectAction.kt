/*
 * Reports the current selection without changing it: select(), direct or through invoke, passes
 * what getSelectedArea returns for the shared state to onSelect.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

/**
 * Passes the currently selected area to [onSelect].
 */
class SecurityAreaSelectAction(
    private val onSelect: (SecurityArea?) -> Unit,
    private val selected: MutableState<SecurityArea?>
) : () -> Unit {

    fun select() {
        onSelect(getSelectedArea(selected))
    }

    override fun invoke() {
        select()
    }
}
