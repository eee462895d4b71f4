/*
 * Tells Hilt to supply GlobalTokenRegistrationWork wherever a TokenRegistrationWorkerDelegate is
 * asked for, app-wide, such as by TokenRegistrationWorker's entry point.
 */
package com.brabefen.luna.system.notifications

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class TokenRegistrationModule {
    @Binds
    abstract fun bindTokenRegistrationWorkerDelegate(work: GlobalTokenRegistrationWork): TokenRegistrationWorkerDelegate
}
