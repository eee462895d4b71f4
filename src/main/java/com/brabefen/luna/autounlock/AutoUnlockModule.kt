package com.brabefen.luna.autounlock

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the Auto-Unlock delegates to their implementations. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AutoUnlockModule {
    @Binds
    abstract fun bindJobServiceDelegate(impl: GlobalAutoUnlockJobService): AutoUnlockJobServiceDelegate
}
