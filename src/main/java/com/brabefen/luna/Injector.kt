/*
 * Gives code that Hilt does not build a way into the application's singleton component.
 * AppEntryPoint lists what such code may take. getAppEntryPoint looks that up through the Luna
 * instance that Luna.onCreate stores, so it works only once onCreate has run. initAppEntryPoint
 * first runs Luna.initToLevel(1), which sets up the database layer, notifications and the
 * Bluetooth connection factory, and then does the same lookup.
 */
package com.brabefen.luna

import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.ble2.CheckAndInstallFirmwareUpdates
import com.brabefen.luna.crashlytics.CrashlyticsHelper
import com.brabefen.luna.installation.InstallationHelper
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.core.ExecutorManager
import com.brabefen.luna.system.credential.core.FaceCoreExecutor
import com.brabefen.luna.system.credential.core.FingerprintCoreExecutor
import com.brabefen.luna.system.credential.core.PalmCoreExecutor
import com.brabefen.luna.system.credential.core.RfidCoreExecutor
import com.brabefen.luna.system.credential.core.ScheduleCoreExecutor
import com.brabefen.luna.system.credential.entrycode.EntryCodeSequenceDriverV2
import com.brabefen.luna.system.notifications.handler.GcmMessageHandlerV2
import com.brabefen.luna.system.videostream.DoorbellStreamServices
import com.brabefen.luna.ui.setup.SetupStep
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.ui.main.house.lock.SeamlessController
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Reaches the app's singleton graph from code that Hilt does not inject (plain classes, static helpers).
 */
object Injector {

    /** What non-injected code takes from the singleton graph. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppEntryPoint {
        /**
         * Hilt fills each method here from the bindings of SingletonComponent; a return type with
         * no binding there fails the build, not the call.
         */
        fun crashlyticsHelper(): CrashlyticsHelper

        fun installationHelper(): InstallationHelper

        fun lockCapabilitiesRepository(): LockCapabilitiesRepository

        fun doorbellStreamServices(): DoorbellStreamServices

        fun deviceOnlineHelperFactory(): DeviceOnlineHelper.Factory

        fun seamlessControllerFactory(): SeamlessController.Factory

        fun provideSetupStep(): SetupStep

        fun gcmMessageHandlerV2(): GcmMessageHandlerV2

        fun executorManagerFactory(): ExecutorManager.Factory

        fun fingerprintCoreExecutorFactory(): FingerprintCoreExecutor.Factory

        fun palmCoreExecutorFactory(): PalmCoreExecutor.Factory

        fun checkAndInstallFirmwareUpdatesFactory(): CheckAndInstallFirmwareUpdates.Factory

        fun rfidCoreExecutorFactory(): RfidCoreExecutor.Factory

        fun faceCoreExecutorFactory(): FaceCoreExecutor.Factory

        fun chooseTransportModeForLockUseCase(): ChooseTransportModeForLockUseCase

        fun lockRepository(): LockRepository

        fun deviceSetupAddOwnersRepository(): com.brabefen.luna.ui.setup.common.deviceSetupAddOwners.DeviceSetupAddOwnersRepository

        fun alarmRepository(): AlarmRepositoryImpl

        fun scheduleCoreExecutorFactory(): ScheduleCoreExecutor.Factory

        fun entryCodeSequenceDriverV2Factory(): EntryCodeSequenceDriverV2.Factory

        fun connectedDeviceSetupFactory(): com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactory
    }

    /**
     * Looks the entry point up anew on each call; nothing here keeps it.
     */
    @JvmStatic
    fun getAppEntryPoint(): AppEntryPoint =
        EntryPointAccessors.fromApplication(Luna.getApp(), AppEntryPoint::class.java)

    /**
     * Without the JvmName, this getter would have the JVM name getAppEntryPoint and clash with the
     * function above, so Java callers use appEntryPoint() for it.
     */
    @get:JvmName("appEntryPoint")
    val appEntryPoint: AppEntryPoint
        get() = getAppEntryPoint()

    /** Brings the app up to background-work readiness first, for callers that may run before any screen. */
    @JvmStatic
    fun initAppEntryPoint(): AppEntryPoint {
        // initToLevel is synchronized and skips levels already reached, so after the first time a
        // call costs only the lock and the loop check.
        Luna.getApp().initToLevel(1)
        return getAppEntryPoint()
    }
}
