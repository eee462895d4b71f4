package com.brabefen.luna.settings.base.model

import android.content.Context

/** One row of a settings list: its key, its current value and the title it shows. */
interface SettingModel {
    val key: String
    val clickable: Boolean
    val enabled: Boolean
    var value: Any

    fun title(context: Context): String
}
