/*
 * Supplies five sample ProgressBarScreenPreview values to Compose tooling. A preview function
 * annotated with this provider is rendered once for each value, in order.
 */
package com.brabefen.luna.ui.common

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class ProgressBarScreenPreviewProvider : PreviewParameterProvider<ProgressBarScreenPreview> {
    /**
     * Because this is a getter and not an initializer, it reads previews only when called, after
     * construction. Declaring previews below it is therefore harmless, and each call returns the
     * same sequence.
     */
    override val values: Sequence<ProgressBarScreenPreview>
        get() = previews

    /**
     * The first two samples set isConnecting and the other three set isIndeterminate. The last
     * sample has an empty bottomText, which covers that case.
     */
    private val previews = sequenceOf(
        ProgressBarScreenPreview(
            title = "Connecting to Hub",
            topText = "Connecting to the hub…",
            bottomText = "Please stay on this screen and near your device while connecting. This can take several minutes.",
            isConnecting = true
        ),
        ProgressBarScreenPreview(
            title = "Connecting Device",
            topText = "Your device is connecting to our servers…",
            bottomText = "Please stay on this screen and near your device while connecting. This can take several minutes.",
            isConnecting = true
        ),
        ProgressBarScreenPreview(
            title = "Setting Up Device",
            topText = "Setting up your device to work with alarm system (Test House)",
            bottomText = "Please stay on this screen and near your device while setting up. This can take several minutes.",
            isIndeterminate = true
        ),
        ProgressBarScreenPreview(
            title = "Pairing Device",
            topText = "Pairing this device with your alarm hub…",
            bottomText = "Please stay on this screen and near your device while pairing. This can take several minutes.",
            isIndeterminate = true
        ),
        ProgressBarScreenPreview(
            title = "Saving Code",
            topText = "Saving your personal code…",
            bottomText = "",
            isIndeterminate = true
        )
    )
}
