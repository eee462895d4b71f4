/*
 * Draws a full-width invisible Box that is spacing32 tall. The Box's only working gesture is a
 * long press, because a plain tap goes to an empty onClick.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

/** An invisible strip under the login dock that answers only a long press, with [onLongClick]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TransparentLongPressButton(onLongClick: () -> Unit) {
    // The Box has no content, so without the explicit height it would measure zero tall and catch
    // no touches.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MainTheme.dimens.spacing32)
            .combinedClickable(onClick = {}, onLongClick = onLongClick),
    )
}
