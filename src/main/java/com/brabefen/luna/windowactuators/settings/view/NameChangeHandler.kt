/*
 * Stores each edited name in the shared draft state and only then asks the view model to verify
 * it, so validation reads the text just written.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel

internal class NameChangeHandler(
    private val viewModel: WACreateCustomLocationViewModel,
    private val setDraftName: MutableState<String>,
) {

    fun onNameChanged(newName: String) {
        setDraftName.value = newName
        viewModel.verifyLocationName(setDraftName.value)
    }
}
