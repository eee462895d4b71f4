package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings

/** The settings list's subtitle for the status light: its mode, normal when the camera reported none. */
val EagleSettings.statusLedStringResourceId: Int
    get() = when (device.statusLED) {
        EagleSettings.StatusLed.NIGHT_MODE -> R.string.settings_status_led_night_mode
        EagleSettings.StatusLed.ALWAYS_OFF -> R.string.settings_status_led_always_off
        EagleSettings.StatusLed.NORMAL, null -> R.string.settings_status_led_normal
    }

/** The settings list's subtitle for night vision: off, in colour, or infrared. */
val EagleSettings.nightVisionSubtitleStringResourceId: Int
    get() = when {
        video.nightVisionEnabled != true -> R.string.generic_disabled
        video.nightVisionColored == true -> R.string.settings_night_vision_colored
        else -> R.string.settings_night_vision_infrared
    }

/** The settings list's subtitle for the watermark; time and logo when the camera reported none. */
val EagleSettings.watermarkSubtitleStringResourceId: Int
    get() = when (video.watermark) {
        EagleSettings.Watermark.OFF -> R.string.settings_watermark_off
        EagleSettings.Watermark.TIME -> R.string.settings_watermark_time
        EagleSettings.Watermark.TIME_AND_LOGO, null -> R.string.settings_watermark_time_and_logo
    }
