package com.brabefen.luna.ui.main.announcement

import android.content.Context
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.R

/** Shows each announcement in a dialog; its button tells [onConfirm] that the user read it. */
class AnnouncementAlertObserver(
    private val context: Context,
    private val onConfirm: () -> Unit,
) : Observer<AnnouncementAlert?> {

    override fun onChanged(value: AnnouncementAlert?) {
        if (value == null) return
        val builder = MaterialDialog.Builder(context)
            .cancelable(false)
            .positiveText(R.string.btn_confirm)
            .onPositive { dialog, _ ->
                dialog.dismiss()
                onConfirm()
            }
        value.title?.let { builder.title(it) }
        value.message?.let { builder.content(it) }
        builder.show()
    }
}
