/*
 * Holds the list header as one stored composable lambda, so every use shares one instance rather
 * than building a new one.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object FavoriteDevicesScreenSingletons {
    internal val `labelLambda`: @Composable LazyItemScope.() -> Unit = {
        FavoriteDevicesLabelComposable.run { content() }
    }

}
