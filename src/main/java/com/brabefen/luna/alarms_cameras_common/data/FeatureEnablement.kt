/*
 * Lists the features that can be toggled; Gson reads and writes each constant by its
 * @SerializedName string, not by its Kotlin name.
 */
package com.brabefen.luna.alarms_cameras_common.data

import com.google.gson.annotations.SerializedName

enum class FeatureEnablement {
    @SerializedName("securitassupervision")
    Monitoring,
    @SerializedName("cellbackup")
    CellularBackup,
    @SerializedName("cameraonlinestorage")
    CameraCloudStorage,
    @SerializedName("cameraadvancedai")
    CameraAdvancedAI
}
