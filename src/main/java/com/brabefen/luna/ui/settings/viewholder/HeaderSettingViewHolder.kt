/*
 * Shows a setting as a plain header: bind only writes the setting's localized title into the text
 * view, with no listener and no value shown.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class HeaderSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    var textView: TextView = view.findViewById<TextView>(R.id.mainTextView)

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        // Any setting that is not a DeclaredLayoutResourceSetting throws ClassCastException here;
        // the cast is needed only to call title.
        val headerSetting = setting as DeclaredLayoutResourceSetting
        textView.text = headerSetting.title(textView.context)
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.header_layout
    }
}
