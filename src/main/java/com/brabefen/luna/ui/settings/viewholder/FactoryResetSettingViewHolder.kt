/*
 * Shows a factory-reset entry as a titled ripple row that asks for confirmation before acting.
 * bind sets the title and a click listener. A click goes through the companion's onItemClicked
 * into showConfirmDialog, which builds an AlertDialog from the dialog_with_text layout. Only the
 * OK button calls onUpdateTriggered, passing the setting unchanged with the holder's adapter
 * position. Cancel only shows a short toast.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class FactoryResetSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    var rippleTitleValueView: RippleTitleValueView = view.findViewById<RippleTitleValueView>(R.id.factoryResetRippleTitleValueView)

    /**
     * Taken once from the row view when the holder is built; the dialog, its strings and the toast
     * all use it.
     */
    val context: Context = rippleTitleValueView.context

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        val rippleTitleValueSetting = setting as DeclaredLayoutResourceSetting

        rippleTitleValueView.title = rippleTitleValueSetting.title(context)
        // Set on every bind, so it replaces the listener from an earlier bind and a click acts on
        // the setting and delegate bound now.
        rippleTitleValueView.setOnClickListener { view ->
            onItemClicked(this, setting, listener, view)
        }
    }

    private fun showConfirmDialog(title: String, listener: SettingViewDelegate, setting: DeclaredLayoutResourceSetting) {
        val dialogBuilder = AlertDialog.Builder(context)
        val layoutInflater = LayoutInflater.from(context)
        val dialogView = layoutInflater.inflate(R.layout.dialog_with_text, null)

        dialogBuilder.setTitle(title)
        dialogView.findViewById<TextView>(R.id.dialogTextView).setText(R.string.dialog_message_factory_reset)
        dialogBuilder.setView(dialogView)
        // No value is changed before this call; the update signal alone is what the delegate
        // receives.
        dialogBuilder.setPositiveButton(context.resources.getString(R.string.all_ok)) { _, _ ->
            listener.onUpdateTriggered(setting, adapterPosition)
        }
        dialogBuilder.setNegativeButton(context.resources.getString(R.string.all_cancel)) { _, _ ->
            Toast.makeText(context, context.resources.getString(R.string.dialog_cancelled), Toast.LENGTH_SHORT).show()
        }
        dialogBuilder.show()
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.ripple_title_value_view

        /**
         * Companion members cannot reach instance state, so the holder is passed in. It can still
         * call the private showConfirmDialog because both belong to the same class.
         */
        fun onItemClicked(factoryResetSettingHolder: FactoryResetSettingViewHolder, setting: SettingModel, listener: SettingViewDelegate, view: View) {
            val rippleTitleValueSetting = setting as DeclaredLayoutResourceSetting

            factoryResetSettingHolder.showConfirmDialog(rippleTitleValueSetting.title(factoryResetSettingHolder.context), listener, rippleTitleValueSetting)
        }
    }
}
