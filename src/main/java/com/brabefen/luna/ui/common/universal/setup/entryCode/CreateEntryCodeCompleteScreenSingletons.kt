/*
 * Holds one shared composable lambda for the entry code complete top bar, built once from
 * CreateEntryCodeCompleteTopBarContent.instance with a fixed key and tracking off.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object CreateEntryCodeCompleteScreenSingletons {
    @Suppress("UNCHECKED_CAST")
    internal val topBar: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 83074122,
        tracked = false,
        block = CreateEntryCodeCompleteTopBarContent.instance
    ) as Function2<Composer, Int, Unit>
}
