/*
 * Holds optional start and end screens, string-keyed questions and a first-question ID, parsed by
 * Gson and parcelable.
 */
package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Gson matches the JSON keys startScreen, endScreen and firstQuestion, not these property names,
 * and absent keys stay null.
 */
@Parcelize
data class DeterminationModel(
    @SerializedName("startScreen") val startScreenData: DeterminationScreenData? = null,
    @SerializedName("endScreen") val endScreenData: DeterminationScreenData? = null,
    @SerializedName("questionnaire") val questionnaire: Map<String, DeterminationQuestion>? = null,
    @SerializedName("firstQuestion") val firstQuestionId: String? = null
) : Parcelable
