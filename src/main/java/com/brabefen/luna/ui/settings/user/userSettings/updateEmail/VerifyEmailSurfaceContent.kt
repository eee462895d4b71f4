/*
 * Wraps the email update navigation content in a Material Surface padded by the safe drawing
 * insets. This keeps the edge-to-edge activity's content clear of system bars and cutouts.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class VerifyEmailSurfaceContent (private val activity: VerifyEmailActivity) {
    @Composable
    fun compose() {
        Surface (
            modifier = Modifier.safeDrawingPadding()
        ) {
            VerifyEmailNavContent(activity).compose()
        }

    }
}
