/*
 * Suspend block, usable as an effect body, that requests focus from the given requester and
 * ignores its coroutine scope.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

private class FocusRequestEffect(private val focusRequester: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
