package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The start or end screen of a lock-determination questionnaire: image, text and button. */
@Parcelize
data class DeterminationScreenData(
    val imageUrl: String? = null,
    val text: String? = null,
    val buttonText: String? = null,
) : Parcelable
