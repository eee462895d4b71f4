/*
 * Shows a one-button dialog with the frequent-operation title and message. The dialog is built
 * lazily on the first show and cannot be dismissed with back or an outside tap. It closes only
 * when OK is tapped or the lifecycle owner is destroyed.
 */
package com.brabefen.luna.ui.dialogHelper

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import com.afollestad.materialdialogs.Theme

class FrequentOperationDialogHelper(
    context: Context,
    val lifecycleOwner: LifecycleOwner
) {
    private val dialog by lazy { createDialog(context, this) }

    fun showFrequentOperationDialog() {
        dialog.show()

        with(lifecycleOwner) {
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                // Closing the dialog on destroy keeps it from outliving the screen that showed it.
                override fun onDestroy(owner: LifecycleOwner) {
                    dialog.dismiss()
                }
            })
        }
    }

    companion object {

        private fun createDialog(
            context: Context,
            instance: FrequentOperationDialogHelper
        ): MaterialDialog {
            // Because of autoDismiss(false), tapping OK does not close the dialog by itself;
            // onPositiveClick dismisses it through the helper instance. StackingBehavior.ALWAYS
            // lays the buttons out vertically.
            return MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .autoDismiss(false)
                .title(R.string.frequent_operation_title)
                .content(R.string.frequent_operation_message)
                .positiveText(R.string.generic_ok)
                .onPositive { dialog, which ->
                    onPositiveClick(instance, dialog, which)
                }
                .build()
        }

        private fun onPositiveClick(
            instance: FrequentOperationDialogHelper,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            instance.dialog.dismiss()
        }
    }


}
