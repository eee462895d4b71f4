package com.brabefen.luna.ui.common

/** The texts and progress style a progress bar screen preview shows. */
data class ProgressBarScreenPreview(
    val title: String,
    val topText: String,
    val bottomText: String,
    val isConnecting: Boolean = false,
    val isIndeterminate: Boolean = false,
)
