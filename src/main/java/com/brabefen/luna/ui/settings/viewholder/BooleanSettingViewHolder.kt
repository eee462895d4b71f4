/*
 * Shows a boolean setting as a labelled Switch and writes the user's toggles back to the bound
 * setting. bind fills the switch from the setting while its change listener is detached, then
 * reattaches this holder, so only user toggles reach onCheckedChanged. onCheckedChanged stores the
 * new state in the setting and reports the update with the holder's adapter position.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class BooleanSettingViewHolder(view: View) : SettingModelViewHolder(view), CompoundButton.OnCheckedChangeListener {

    var switchButton = view.findViewById<Switch>(R.id.boolSetting)

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        // The cast throws ClassCastException for any other setting type, and the value must be a
        // non-null Boolean for the cast below.
        val boolSwitchButtonSetting = setting as DeclaredLayoutResourceSetting
        switchButton.setOnCheckedChangeListener(null) // detach listener so setting the state doesn't trigger an update
        switchButton.text = setting.title(switchButton.context)
        switchButton.isChecked = boolSwitchButtonSetting.value as Boolean
        switchButton.setOnCheckedChangeListener(this)
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.switch_item_layout
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        mSetting.value = isChecked
        mSettingViewDelegate.onUpdateTriggered(mSetting, adapterPosition)
    }
}
