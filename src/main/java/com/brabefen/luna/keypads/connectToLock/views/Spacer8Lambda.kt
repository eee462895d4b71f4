package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroVerticalSpacer8

// Lazy list item that only adds an 8dp vertical spacer
internal val Spacer8Lambda: @Composable LazyItemScope.() -> Unit = {
    PelneTroVerticalSpacer8()
}
