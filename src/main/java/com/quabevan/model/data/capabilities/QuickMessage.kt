/*
 * Parcelable grouping of quick-message entries under a single language code.
 */
package com.quabevan.model.data.capabilities

import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class QuickMessage(
    val languageCode: String,
    val quickMessages: List<Message>
): Parcelable
