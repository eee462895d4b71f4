/*
 * Empties the shared draft name state and then asks the view model to verify that now-empty value,
 * for the input field's clear action.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel

internal class ClearNameHandler(
    private val viewModel: WACreateCustomLocationViewModel,
    private val setDraftName: MutableState<String>,
) {

    fun clearName() {
        setDraftName.value = ""
        viewModel.verifyLocationName(setDraftName.value)
    }
}
