/*
 * Draws the placeholder drawable across the full available width. FillWidth scales it evenly, so
 * the height follows the image's aspect ratio. The content description is null, so the image has
 * no spoken description.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

class DynamicButtonInformationImage {

    @Composable
    fun draw() {
        Image(
            painter = painterResource(id = com.brabefen.luna.R.drawable.placeholder),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
    }

    companion object {
        val instance = DynamicButtonInformationImage()
    }
}
