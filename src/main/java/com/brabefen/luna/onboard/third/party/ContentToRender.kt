package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** A destination's content, drawn for its back stack entry. */
interface ContentToRender {
    @Composable
    fun render(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry)
}
