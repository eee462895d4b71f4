/*
 * Shows a setting read-only, as its title and current value in a ripple row. bind sets no click
 * listener, so nothing in this holder changes the value.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.view.View
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class ImmutableStringSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    var rippleTitleValueView: RippleTitleValueView = view.findViewById<RippleTitleValueView>(R.id.immutableRippleTitleValueView)

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        // The cast throws ClassCastException for other setting types.
        val rippleTitleValueSetting = setting as DeclaredLayoutResourceSetting
        rippleTitleValueView.title = rippleTitleValueSetting.title(rippleTitleValueView.context)
        // toString lets a value of any type be shown; an Int 3, for example, appears as the text
        // 3.
        rippleTitleValueView.setValue(rippleTitleValueSetting.value.toString())
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.immutable_string_item_layout
    }
}
