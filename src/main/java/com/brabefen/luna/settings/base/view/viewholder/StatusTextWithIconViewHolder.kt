/*
 * Binds a setting into a row of two text views, title and summary. Either view may be missing from
 * the layout, and then that part is skipped.
 */
package com.brabefen.luna.settings.base.view.viewholder

import android.view.View
import android.widget.TextView
import com.brabefen.luna.R
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

/** A row showing the setting's title and its status as text. */
class StatusTextWithIconViewHolder(view: View) : SettingModelViewHolder(view) {
    private val title: TextView? = view.findViewById(R.id.title)
    private val status: TextView? = view.findViewById(android.R.id.summary)

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)
        title?.text = setting.title(itemView.context)
        // Any value type works, because the status is whatever toString gives. For example, a
        // Boolean true shows as "true".
        status?.text = setting.value.toString()
    }
}
