/*
 * Hilt binds AnalyticsHelper to the singleton StubAnalyticsHelper, so injected analytics calls go
 * to the log.
 */
package com.brabefen.luna.analytics.helper

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class AnalyticsModule {
    @Binds
    abstract fun bindAnalyticsHelper(helper: StubAnalyticsHelper): AnalyticsHelper
}
