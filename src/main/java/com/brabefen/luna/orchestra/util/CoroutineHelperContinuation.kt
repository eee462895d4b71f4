package com.brabefen.luna.orchestra.util

import kotlinx.coroutines.CoroutineScope

/**
 * The result of one step run through a CoroutineHelper, with the helper and the scope it ran in,
 * so the next step can chain from it.
 */
class CoroutineHelperContinuation<T>(
    val coroutineHelper: CoroutineHelper,
    val scope: CoroutineScope,
    val value: T
)
