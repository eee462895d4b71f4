/*
 * Supplies StubPerformanceHelper wherever PerformanceHelper is injected, from the app-wide
 * singleton component.
 */
package com.brabefen.luna.performance

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class PerformanceModule {
    /**
     * Dagger must be able to construct StubPerformanceHelper itself for this binding to resolve.
     */
    @Binds
    abstract fun bindPerformanceHelper(helper: StubPerformanceHelper): PerformanceHelper
}
