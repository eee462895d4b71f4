/*
 * Maps each camera setting level to its label's string resource. One form suits Java callers, and
 * another resolves the text through a Context.
 */
package com.brabefen.luna.model.doorbell.settings

import android.content.Context
import com.brabefen.luna.R

/** The label of a camera setting's level (brightness, motion sensitivity...). */
fun EagleSettings.Level.getLevelStringResourceId(): Int = when (this) {
    EagleSettings.Level.VERY_HIGH -> R.string.camera_setting_level_very_high
    EagleSettings.Level.HIGH -> R.string.camera_setting_level_high
    EagleSettings.Level.MEDIUM -> R.string.camera_setting_level_medium
    EagleSettings.Level.LOW -> R.string.camera_setting_level_low
    EagleSettings.Level.VERY_LOW -> R.string.camera_setting_level_very_low
}

/**
 * The extension above and this function both take one Level under the same name on the JVM, so
 * this one needs its own name to avoid a clash. Java calls it as
 * LevelStringsKt.levelStringResourceIdOf(level).
 */
@JvmName("levelStringResourceIdOf")
fun getLevelStringResourceId(level: EagleSettings.Level): Int = level.getLevelStringResourceId()

/**
 * The label comes back in the Context's current locale.
 */
fun EagleSettings.Level.toLevelString(context: Context): String = context.getString(getLevelStringResourceId())
