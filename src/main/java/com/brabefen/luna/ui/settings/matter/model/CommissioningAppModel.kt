package com.brabefen.luna.ui.settings.matter.model

/** An app that can take the lock into its Matter network: its name, the package that opens it and its logo. */
data class CommissioningAppModel(
    val appName: String,
    val packageName: String,
    val logoUrl: String? = null,
)
