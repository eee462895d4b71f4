/*
 * Suspending helper that switches the view model's editing mode off.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

suspend fun ClearEditingCoroutine(model: SharedUseCasesViewModel) {
    model.setIsEditing(false)
}
