package com.brabefen.luna.utils

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.R
import com.afollestad.materialdialogs.MaterialDialog

object AADialogUtils {
    /**
     * One dialog shared by all callers; non-null from creation until an owner is destroyed.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Context the shared dialog was built with.
     */
    private var dialogContext: Context? = null

    /**
     * Util function to show BLE disabled dialog
     * This function simply show `Ble is not enabled` hint inside a MaterialDialog
     * If such dialog already exists, it is shown again if it is not showing.
     * The dialog is dismissed when the lifecycle owner is destroyed.
     * @param context app context
     * @param lifecycleOwner app lifecycle owner
     * @param content message to be shown inside the BLE disabled dialog
     */
    @JvmStatic
    fun showBleDisabledDialog(context: Context, lifecycleOwner: LifecycleOwner, content: String) {
        // create dialog
        if (dialog == null || dialogContext !== context) {
            // Built only when none exists for this context, so a later call's content is not
            // applied to the dialog already held.
            dialog?.dismiss()
            dialogContext = context
            dialog = MaterialDialog.Builder(context)
                .title(R.string.error)
                .content(content)
                .positiveText(R.string.accept)
                .show()
        }
        // show dialog if not showing
        dialog?.apply {
            if (!isShowing) show()
        }

        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // A dialog since built for another context is left to that context's owner.
                if (dialogContext !== context) return
                // Dismissing and clearing the shared field on destroy lets the next call build a
                // new dialog with its own context and content.
                dialog?.dismiss()
                dialog = null
                dialogContext = null
            }
        })
    }
}
