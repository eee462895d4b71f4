package com.brabefen.luna.ui.settings.keypad

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

/**
 * Full-width keypad image shown on the disconnect keypad screen.
 */
internal val disconnectKeypadImage: @Composable (Modifier) -> Unit = { modifier ->
    Image(
        modifier = modifier.fillMaxWidth(),
        painter = painterResource(id = R.drawable.keypad_7_9_9),
        contentDescription = stringResource(R.string.keypad_image),
        contentScale = ContentScale.FillWidth
    )
}
