/*
 * Binds CrashlyticsHelper to StubCrashlyticsHelper for the whole app, so every injected helper
 * writes to the log.
 */
package com.brabefen.luna.crashlytics

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class CrashlyticsModule {
    @Binds
    abstract fun bindCrashlyticsHelper(helper: StubCrashlyticsHelper): CrashlyticsHelper
}
