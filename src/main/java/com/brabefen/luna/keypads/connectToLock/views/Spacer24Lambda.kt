package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroVerticalSpacer24

// Lazy list item that only adds a 24dp vertical spacer
internal val Spacer24Lambda: @Composable LazyItemScope.() -> Unit = {
    PelneTroVerticalSpacer24()
}
