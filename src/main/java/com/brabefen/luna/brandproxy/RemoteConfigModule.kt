/*
 * Makes Hilt supply DefaultRemoteConfig wherever a RemoteConfigDelegate is injected, with the
 * binding installed in the singleton component.
 */
package com.brabefen.luna.brandproxy

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RemoteConfigModule {
    @Binds
    abstract fun bindRemoteConfig(impl: DefaultRemoteConfig): RemoteConfigDelegate
}
