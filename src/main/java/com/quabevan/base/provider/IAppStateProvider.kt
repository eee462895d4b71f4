/*
 * Declares a source that streams AppState values as a Flow.
 */
package com.quabevan.base.provider

import com.quabevan.base.model.AppState
import kotlinx.coroutines.flow.Flow

interface IAppStateProvider {
    fun observeAppState(): Flow<AppState>
}
