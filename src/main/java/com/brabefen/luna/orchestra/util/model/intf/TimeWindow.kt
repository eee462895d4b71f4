package com.brabefen.luna.orchestra.util.model.intf

import android.os.Parcelable
import org.joda.time.DateTime

/**
 * The window in which an access request grants access; either end may be missing.
 */
interface TimeWindow : Parcelable {
    val start: DateTime?
    val end: DateTime?
}
