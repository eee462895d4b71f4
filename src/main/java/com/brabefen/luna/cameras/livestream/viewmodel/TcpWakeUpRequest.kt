/*
 * Asks the repository to TCP-wake the camera and returns its success flag.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

suspend fun CameraLiveStreamViewModel.requestTcpWakeUp(cameraSerialNumber: String): Boolean {
    return repository.requestTCPWakeUp(cameraSerialNumber)
}
