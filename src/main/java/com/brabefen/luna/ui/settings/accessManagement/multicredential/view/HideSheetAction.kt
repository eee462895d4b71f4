/*
 * Hides the sheet by setting the shared visibility flag to false.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.MutableState

class HideSheetAction(private val visible: MutableState<Boolean>) :  () -> Unit{
    override fun invoke() {
        visible.value = false
    }
}
