package com.brabefen.luna.ui.firstRun.thirdparty

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The third-party sign-in helper the screens inject. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ThirdPartyAuthModule {
    @Binds
    abstract fun bindThirdPartyAccountAuthHelper(helper: StubThirdPartyAccountAuthHelp): ThirdPartyAccountAuthHelper
}
