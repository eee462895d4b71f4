/*
 * Hilt module installed in the singleton component: each @Binds maps one Auto-Unlock delegate
 * interface to its Global implementation, so anything injecting the interface receives that class.
 */
package com.brabefen.luna.autounlock

import com.brabefen.luna.autounlock.ui.AutoUnlockWizardDelegate
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the Auto-Unlock delegates to their implementations. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AutoUnlockModule {
    /**
     * Supplies the delegate injected into AutoUnlockJobService and the one AULeftHouseWorker
     * fetches through its entry point.
     */
    @Binds
    abstract fun bindJobServiceDelegate(impl: GlobalAutoUnlockJobService): AutoUnlockJobServiceDelegate

    @Binds
    abstract fun bindForegroundServiceDelegate(impl: GlobalAutoUnlockForegroundService): AutoUnlockForegroundServiceDelegate

    @Binds
    abstract fun bindLockOperationServiceDelegate(impl: GlobalLockOperationService): LockOperationServiceDelegate

    @Binds
    abstract fun bindWizardDelegate(impl: GlobalAutoUnlockWizard): AutoUnlockWizardDelegate
}
