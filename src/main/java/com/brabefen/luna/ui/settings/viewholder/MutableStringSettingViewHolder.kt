/*
 * Shows one string setting as a title/value row and lets the user edit it in a dialog. bind casts
 * the setting to DeclaredLayoutResourceSetting, fills the row and installs a click listener that
 * opens showEditDialog with the current value. Confirming writes the typed text into the setting
 * and reports it, with this holder's adapter position, through the SettingViewDelegate. The
 * listener exists only after bind has run.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import com.brabefen.luna.R
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate
import com.google.android.material.textfield.TextInputEditText

/**
 * Holder for rows inflated from LAYOUT; the inflated view must contain view_title_value or the
 * init lookup fails.
 */
class MutableStringSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    val context: Context = view.context

    lateinit var valueView: RippleTitleValueView

    init {
        valueView = view.findViewById(R.id.view_title_value)
    }

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        // The cast throws ClassCastException for any other SettingModel subtype, so only
        // DeclaredLayoutResourceSetting instances may be bound here.
        val declaredSetting = setting as DeclaredLayoutResourceSetting

        valueView.title = declaredSetting.title(context)
        // The row shows the value's toString form, and that same text later prefills the dialog.
        valueView.setValue(declaredSetting.value.toString())

        valueView.setOnClickListener {

            val editPrimaryMessage = context.resources.getString(R.string.lockDetails_editLockName)
            val settingModel = setting
            // The dialog title is the edit prefix string, one space, then the setting's title.
            showEditDialog("$editPrimaryMessage ${settingModel.title(context)}", settingModel.value.toString(), listener, settingModel)

        }


    }



    private fun showEditDialog(title: String, currentName: String, listener: SettingViewDelegate ,setting: DeclaredLayoutResourceSetting) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.single_string_input_dialog_layout, null)
        builder.setTitle(title)
        val newLockName = view.findViewById<TextInputEditText>(R.id.et_header)

        // Keeps any filters the layout already set and appends a 25-character limit; with one
        // existing filter the new array has two entries, the limit last.
        val previousFilters = newLockName.filters
        val newFilter = InputFilter.LengthFilter(25) //nickname can be 25 number of characters
        if (previousFilters.isEmpty()) {
            newLockName.filters = arrayOf<InputFilter>(newFilter)
        } else {
            val newFilters: Array<InputFilter?> = arrayOfNulls<InputFilter>(previousFilters.size + 1)
            System.arraycopy(previousFilters, 0, newFilters, 0, previousFilters.size)
            newFilters[previousFilters.size] = newFilter
            newLockName.filters = newFilters
        }

        newLockName.isCursorVisible = false //hides a scary cursor from being displayed right off the bat
        newLockName.setText(currentName)

        // The cursor stays hidden until the field itself is clicked.
        newLockName.setOnClickListener {
            newLockName.isCursorVisible = true //displays cursor when user clicks on the field
        }
        builder.setView(view)
        // On confirm the setting is changed in place before the delegate is told, so the delegate
        // sees the new text; nothing trims or checks it, so an empty field stores an empty string.
        builder.setPositiveButton(view.context.resources.getString(R.string.mock_value_confirm)) { _, _ ->
            setting.value = newLockName.text.toString()
            listener.onUpdateTriggered((setting), adapterPosition)
        }
        // Cancel leaves the setting untouched and only shows a short toast.
        builder.setNegativeButton(view.context.resources.getString(R.string.logging_cancel)) { dialogInterface, choice ->
            Toast.makeText(context, context.resources.getString(2132083657), Toast.LENGTH_SHORT).show()
        }

        builder.show()

    }



    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.item_common_string_setting
    }
}
