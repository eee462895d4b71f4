package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * The arrow pops the inner Compose controller, returning to the previous route rather than leaving
 * the fragment.
 */
internal class BackButtonTopBar(private val controller: NavHostController) {

    @Composable
    fun Content() {
        PelneTroTopBar(
                text = stringResource(2132085880),
                iconResId = Icons.ARROW_LEFT.resId,
                iconClick = controller::popBackStack
        )
    }
}
