package com.brabefen.luna.ui.settings.accessManagement

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.brabefen.luna.R
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException

/**
 * Shows a view model's error to the user. An error while the screen loads leaves the screen
 * unusable, so dismissing it runs [onInitializationError]; any other error only informs.
 */
class GenericViewModelErrorHandler(
    private val fragment: Fragment,
    private val onInitializationError: () -> Unit
) {

    fun handleError(error: Throwable?) {
        error ?: return
        val context = fragment.context ?: return
        val isInitialization = (error as? ViewModelException)?.operationType == OperationType.INITIALIZATION
        AlertDialog.Builder(context)
            .setTitle(R.string.generic_error_title)
            .setMessage(R.string.something_went_wrong)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { if (isInitialization) onInitializationError() }
            .show()
    }
}
