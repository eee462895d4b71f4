/*
 * Draws a drawable chosen by numeric resource id at full width, with the caller's modifier applied
 * first. Fit scales the image to lie wholly inside its bounds without cropping. A content
 * description is supplied for accessibility.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

class HeroWithBodyImage {

    @Composable
    fun draw(modifier: Modifier) {
        Image(
            painter = painterResource(id = 2131231251),
            contentDescription = "hero image description",
            modifier = modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit
        )
    }

    companion object {
        val instance = HeroWithBodyImage()
    }
}
