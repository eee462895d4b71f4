package com.brabefen.luna.cameras.cms

/** The camera help pages, each under its own path of the camera's page set. */
enum class WebContentType(val path: String) {
    BatteryEmpty("battery-empty"),
    CameraNotBroadcasting("camera-not-broadcasting"),
    CameraOffline("camera-offline"),
    DeviceFound("device-found"),
    FindSerialNumber("find-serial-number"),
    InstallChime("install-chime"),
    InstallationGuide("installation-guide"),
    RestartCameraGuide("restart-camera-guide"),
    VideoPlaybackErrorGuide("video-playback-error-guide"),
    WifiProvisioningFailure("wifi-provisioning-failure"),
}
