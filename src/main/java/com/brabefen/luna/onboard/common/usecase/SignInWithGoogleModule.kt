/*
 * Binds the Google sign-in for every screen that injects SignInWithGoogleDelegate.
 */
package com.brabefen.luna.onboard.common.usecase

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The Google sign-in the screens inject. */
@Module
@InstallIn(SingletonComponent::class)
abstract class SignInWithGoogleModule {
    /**
     * Hilt supplies a GlobalSignInWithGoogle wherever the interface is requested, app-wide.
     */
    @Binds
    abstract fun bindSignInWithGoogleDelegate(delegate: GlobalSignInWithGoogle): SignInWithGoogleDelegate
}
