/*
 * Shows a single-choice setting as a ripple row holding its title and the chosen option's title,
 * and edits it in a radio-button dialog. A click runs onValueClicked, which builds one RadioButton
 * per option key and hands them to showChoiceDialog. OK then goes to onOptionSelected, which
 * stores the checked button's id as the new value and reports the update with the adapter
 * position. Cancel only shows a toast. Option keys double as button ids, so the stored value is
 * the key of the chosen option.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.model.settings.setting.MultiChoiceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class MultiChoiceSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    var rippleTitleValueView: RippleTitleValueView = view.findViewById<RippleTitleValueView>(R.id.rippleTitleValueView)
    val context: Context = view.context
    lateinit var dialog: AlertDialog

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)
        val rippleTitleValueSetting = setting as DeclaredLayoutResourceSetting
        rippleTitleValueView.title = rippleTitleValueSetting.title(context)
        // setting must be both a DeclaredLayoutResourceSetting and a MultiChoiceSetting, and its
        // value must be an Int, or the casts throw.
        rippleTitleValueView.setValue((setting as MultiChoiceSetting).optionTitle(context, setting.value as Int))
        rippleTitleValueView.setOnClickListener { view ->
            onValueClicked(setting, this, listener, view)
        }
    }

    private fun showChoiceDialog(
        title: String,
        buttons: ArrayList<RadioButton>,
        listener: SettingViewDelegate,
        multiChoiceSetting: DeclaredLayoutResourceSetting
    ) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(title)
        val layoutInflater = LayoutInflater.from(context)
        val dialogView = layoutInflater.inflate(R.layout.radio_list_group, null)
        val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radioGroup)

        // The buttons are made fresh on each click, so every dialog adds views that have no other
        // parent.
        buttons.forEach {
            radioGroup.addView(it)
        }

        dialogBuilder.setView(dialogView)
        dialogBuilder.setPositiveButton(context.resources.getString(R.string.all_ok)) { _, _ ->
            onOptionSelected(listener, multiChoiceSetting, this, radioGroup)
        }
        dialogBuilder.setNegativeButton(context.resources.getString(R.string.all_cancel)) { _, _ ->
            onCancelSelection(this)
        }
        dialogBuilder.show()
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.ripple_title_value_view

        fun onValueClicked(setting: SettingModel, multiChoiceSettingViewHolder: MultiChoiceSettingViewHolder, listener: SettingViewDelegate, view: View) {

            val listOfButtons = ArrayList<RadioButton>()

            val multiChoiceSetting = setting as MultiChoiceSetting
            // For example, option keys 0, 1 and 2 with value 1 give three buttons with ids 0, 1
            // and 2, and only the button with id 1 starts checked.
            multiChoiceSetting.options.keys.forEach {
                val button = RadioButton(multiChoiceSettingViewHolder.context)
                button.id = it
                button.text = multiChoiceSetting.optionTitle(multiChoiceSettingViewHolder.context, it)

                if (it == multiChoiceSetting.value) {
                    button.isChecked = true
                }

                val layoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT)
                // setMargins takes pixels, so this is 15 px on each side, not a
                // density-independent size.
                layoutParams.setMargins(15, 15, 15, 15)

                button.layoutParams = layoutParams
                listOfButtons.add(button)
            }

            multiChoiceSettingViewHolder.showChoiceDialog(multiChoiceSetting.title(multiChoiceSettingViewHolder.context), listOfButtons, listener, setting as DeclaredLayoutResourceSetting)
        }

        fun onCancelSelection(multiChoiceSettingViewHolder: MultiChoiceSettingViewHolder) {
            Toast.makeText(multiChoiceSettingViewHolder.context, multiChoiceSettingViewHolder.context.resources.getString(R.string.dialog_cancelled), Toast.LENGTH_SHORT).show()
        }

        fun onOptionSelected(listener: SettingViewDelegate, multiChoiceSetting: DeclaredLayoutResourceSetting, multiChoiceSettingViewHolder: MultiChoiceSettingViewHolder, radioGroup: RadioGroup) {
            // The checked id equals the option key, so picking the button with id 2 sets the value
            // to 2. With nothing checked, RadioGroup returns -1, and that is stored as is.
            multiChoiceSetting.value = radioGroup.checkedRadioButtonId
            listener.onUpdateTriggered(multiChoiceSetting, multiChoiceSettingViewHolder.adapterPosition)
        }
    }
}
