package com.brabefen.luna.model.settings.setting

import android.content.Context
import androidx.annotation.LayoutRes
import com.brabefen.luna.settings.base.model.SettingModel

/**
 * A setting shown with its own row layout ([type], the layout resource the settings list inflates for
 * it). Its title is the string resource named by its key, or the key itself when there is none.
 */
open class DeclaredLayoutResourceSetting(
    override val key: String,
    @LayoutRes val type: Int,
    override val clickable: Boolean,
    override val enabled: Boolean,
    value: Any
) : SettingModel {

    override var value: Any = value

    override fun title(context: Context): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else key
    }
}
