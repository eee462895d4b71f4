package com.quabevan.base.util

/** Order in which queued device commands are sent: higher first. */
enum class Priority {
    LOW,
    DEFAULT,
    HIGH,
}
