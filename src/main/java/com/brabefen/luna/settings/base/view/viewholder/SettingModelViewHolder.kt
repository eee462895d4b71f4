package com.brabefen.luna.settings.base.view.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

/** View holder of one settings row; keeps the bound setting and whom to tell of its changes. */
abstract class SettingModelViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    protected lateinit var mSetting: SettingModel
    protected lateinit var mSettingViewDelegate: SettingViewDelegate

    /** The row's view. */
    val view: View get() = itemView

    open fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        mSetting = setting
        mSettingViewDelegate = listener
    }
}
