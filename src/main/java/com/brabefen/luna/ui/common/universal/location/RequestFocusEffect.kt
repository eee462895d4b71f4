/*
 * A LaunchedEffect body that requests focus from its FocusRequester when launched. The coroutine
 * scope it receives is not used.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RequestFocusEffect(
    private val requester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { requester.requestFocus() }
}
