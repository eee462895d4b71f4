package com.brabefen.luna.promt.review

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The store's in-app review flow the prompt manager is handed. */
@Module
@InstallIn(SingletonComponent::class)
abstract class LunaHelperModule {
    @Binds
    abstract fun bindLunaHelperDelegate(helper: GlobalLunaHelper): LunaHelperDelegate
}
