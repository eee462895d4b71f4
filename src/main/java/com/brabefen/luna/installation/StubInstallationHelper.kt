/*
 * Injectable InstallationHelper whose id getter always returns an empty string.
 */
package com.brabefen.luna.installation

import javax.inject.Inject

class StubInstallationHelper @Inject constructor() : InstallationHelper {
    override val id: String
        get() = ""


}
