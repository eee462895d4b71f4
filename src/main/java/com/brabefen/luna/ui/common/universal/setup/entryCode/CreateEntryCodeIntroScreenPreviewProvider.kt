package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

/**
 * Supplies a sample value for the entry code intro screen preview.
 */
internal class CreateEntryCodeIntroScreenPreviewProvider : PreviewParameterProvider<String> {
    /**
     * With a single value, the preview renders exactly one variant.
     */
    override val values =
        sequenceOf(
            "LFI4Z000AE",
        )
}
