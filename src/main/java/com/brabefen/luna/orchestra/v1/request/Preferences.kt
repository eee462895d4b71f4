package com.brabefen.luna.orchestra.v1.request

import android.content.Context
import android.content.res.Configuration

/** The display settings the access-request screens follow. */
object Preferences {

    /** Whether the phone shows dark mode, read from the context [context] gives. */
    fun isDarkMode(context: () -> Context): Boolean =
        context().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
