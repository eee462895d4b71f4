package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One question of a lock-determination questionnaire, with its animation and answers. */
@Parcelize
data class DeterminationQuestion(
    val questionText: String? = null,
    val animationUrl: String? = null,
    val answers: List<DeterminationAnswer>? = null,
) : Parcelable
