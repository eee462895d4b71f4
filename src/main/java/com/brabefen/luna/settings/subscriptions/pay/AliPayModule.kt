package com.brabefen.luna.settings.subscriptions.pay

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The wallet payment is the tree's stand-in, which starts no payment. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AliPayModule {
    @Binds
    abstract fun bindAliPayDelegate(delegate: StubAliPayDelegate): AliPayDelegate
}
