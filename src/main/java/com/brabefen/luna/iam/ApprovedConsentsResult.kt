package com.brabefen.luna.iam

/**
 * The user's marketing consents as the server keeps them: each consent's id and whether it is
 * approved. [loaded] is false until the first answer came.
 */
data class ApprovedConsentsResult(
    val consents: Map<String, Boolean> = emptyMap(),
    val loaded: Boolean = false,
)
