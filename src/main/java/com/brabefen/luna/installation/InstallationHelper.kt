package com.brabefen.luna.installation

/** The id of this installation of the app. */
interface InstallationHelper {
    val id: String
}
