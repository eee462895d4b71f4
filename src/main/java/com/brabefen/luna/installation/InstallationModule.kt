/*
 * Binds StubInstallationHelper as the app-wide InstallationHelper in the singleton component.
 */
package com.brabefen.luna.installation

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class InstallationModule {
    @Binds
    abstract fun bindInstallationHelper(helper: StubInstallationHelper): InstallationHelper
}
