package com.brabefen.luna.model.calibration.calibrationModels

import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep
import com.google.gson.annotations.SerializedName

/** The text and picture the server gives for one calibration screen. */
data class CalibrationAssetsModel(
    @SerializedName("instructionText") val instructionText: String? = null,
    @SerializedName("image") val image: String? = null,
)

/** The server's texts and pictures for the calibration of one kind of lock, by step name (e.g. "ManualLock"). */
data class CalibrationTypeResourcesModel(
    @SerializedName("steps") val steps: Map<String, CalibrationAssetsModel>? = null,
) {
    /** What to show for [step]; null when the server has nothing for it. */
    fun assetsFor(step: CalibrationStep): CalibrationAssetsModel? = steps?.get(step.javaClass.simpleName)
}
