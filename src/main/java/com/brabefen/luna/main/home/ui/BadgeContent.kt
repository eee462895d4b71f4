/*
 * Draws a small round badge in the theme's accent colour inside a box, but only while the shared
 * flagged state is true. Because it reads that state while composing, the badge appears or
 * disappears as soon as the caller changes the value.
 */
package com.brabefen.luna.main.home.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pelnetro.design.theme.MainTheme

class BadgeContent(private val flagged: MutableState<Boolean>) {

    /*
      Will draw a badge IF provided boolean is true
     */
    @Composable
    fun BoxScope.drawBadge() {
        if (flagged.value) {
            Badge(
                modifier = Modifier
                    .size(MainTheme.dimens.spacing8)
                    .clip(CircleShape),
                backgroundColor = MainTheme.colors.contentAccent,
            )
        }
    }
}
