package com.brabefen.luna.commons

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes

/**
 * A text that is either given as it is or named by a string resource, resolved when it is shown.
 */
class ResOrString private constructor(private val text: String?, @StringRes private val resId: Int) {

    constructor(text: String) : this(text, 0)

    constructor(@StringRes resId: Int) : this(null, resId)

    fun resolve(resources: Resources): String = text ?: resources.getString(resId)

    fun resolve(context: Context): String = resolve(context.resources)

    override fun toString(): String = text ?: "@string/$resId"
}
