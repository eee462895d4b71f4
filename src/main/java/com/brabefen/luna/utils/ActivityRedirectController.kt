/*
 * Sends the user back to a house-level screen from a device screen, clearing the activity stack on
 * the way. Callers build one concrete controller for the device in view and call redirect or
 * redirectToSettings with a Context. The controller turns its stored house and device ids into a
 * LunaIntents task builder and starts it. Dashboard-based controllers hold a nullable house id
 * and, when it is missing, log an error and fall back to the keychain screen. Lock-based
 * controllers always take the house id from their Lock.
 */
package com.brabefen.luna.utils

import android.content.Context
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import org.slf4j.LoggerFactory

/**
 * Redirects to a requested activity screen.
 */
abstract class ActivityRedirectController(val deviceType: AAEDeviceType) {
    /**
     * Trigger the activity redirect.
     *
     * @param context The context.
     */
    abstract fun redirect(context: Context)

    /**
     * Redirect to the settings screen
     *
     * @param context The context
     */
    abstract fun redirectToSettings(context: Context)

    /**
     * Abs controller for routing to the dashboard from any screen
     */
    abstract class AbsDashboardRedirectController(
        deviceType: AAEDeviceType,
        val houseId: String?
    ) : ActivityRedirectController(deviceType) {
        // A null house id logs an error and clears the stack to the keychain screen instead of the
        // house dashboard.
        override fun redirect(context: Context) {
            houseId?.let {
                LunaIntents.clearActivityStackToHouseTaskBuilder(context, it)
                    .startActivities()
            } ?: run {
                logger.error("No house id, redirect to keychain.")
                LunaIntents.clearStackAndStartKeychainActivity(context)
            }
        }

        // This has the same null fallback as redirect; with a house id it opens that house's
        // settings.
        override fun redirectToSettings(context: Context) {
            houseId?.let {
                LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(context, it)
                    .startActivities()
            } ?: run {
                logger.error("No house id, redirect to keychain.")
                LunaIntents.clearStackAndStartKeychainActivity(context)
            }
        }

        /**
         * Default implementation class without a house id
         */
        class DefaultRedirectorController(deviceType: AAEDeviceType) :
            AbsDashboardRedirectController(deviceType, null)

        /**
         * Redirects from the alarm modules
         */
        class AlarmRedirectController(
            deviceType: AAEDeviceType,
            val alarmDevice: AlarmDevice?
        ) : AbsDashboardRedirectController(deviceType, null) {

            /**
             * This always goes straight to the keychain without logging, whatever the alarm
             * device. redirectToSettings is inherited, and since the house id passed up is null,
             * it logs an error before going to the keychain.
             */
            override fun redirect(context: Context) {
                LunaIntents.clearStackAndStartKeychainActivity(context)
            }
        }

        /**
         * Redirect to dashboard from door bell screens
         */
        class DoorbellRedirectController(
            deviceType: AAEDeviceType,
            val doorbell: Doorbell
        ) : AbsDashboardRedirectController(deviceType, doorbell.houseID) {

            /**
             * The house id is read from the doorbell once, at construction. With it, the stack is
             * rebuilt to the house's doorbell screen; without it, the shared keychain fallback
             * runs. Settings use the inherited house settings route.
             */
            override fun redirect(context: Context) {
                houseId?.let {
                    LunaIntents.clearActivityStackToHouseDoorbellTaskBuilder(context, it)
                        .startActivities()
                } ?: run {
                    logger.error("No house id, redirect to keychain.")
                    LunaIntents.clearStackAndStartKeychainActivity(context)
                }
            }
        }

        /**
         * Redirects user from window actuator system screens
         */
        class WASystemRedirectorController(
            deviceType: AAEDeviceType,
            val waSystem: WindowActuatorSystem
        ) : AbsDashboardRedirectController(deviceType, waSystem.houseId) {

            /**
             * This takes the house id from waSystem at call time, together with the system id, so
             * the house screen opens for this system. redirectToSettings instead uses the house id
             * stored at construction.
             */
            override fun redirect(context: Context) {
                LunaIntents.clearActivityStackToHouseTaskBuilder(
                    context,
                    waSystem.houseId, waSystem.getID()
                ).startActivities()
            }
        }
    }

    /**
     * Redirection sub class for lock screens.
     */
    abstract class AbsLockRedirectController(
        deviceType: AAEDeviceType,
        val lock: Lock
    ) : ActivityRedirectController(deviceType) {
        /**
         * Both the house id and the lock id are passed so the rebuilt house screen opens on this
         * lock. The bridge, door sensor, keypad and lock subclasses all keep this routing
         * unchanged.
         */
        override fun redirect(context: Context) {
            LunaIntents.clearActivityStackToHouseTaskBuilder(
                context = context,
                houseId = lock.houseID,
                lockId = lock.id
            ).startActivities()
        }

        /**
         * Settings need only the house id, so the lock id is not passed.
         */
        override fun redirectToSettings(context: Context) {
            LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(
                context = context,
                houseId = lock.houseID
            ).startActivities()
        }

        /**
         * Controller for bridge redirection.
         */
        class BridgeRedirectController(
            deviceType: AAEDeviceType,
            lock: Lock,
            val bridge: Bridge
        ) : AbsLockRedirectController(deviceType, lock)

        /**
         * Controller for door position sensor redirection
         */
        class DoorPositionSensorRedirectController(deviceType: AAEDeviceType, lock: Lock) :
            AbsLockRedirectController(deviceType, lock)

        /**
         * Controller for keypad redirection
         */
        class KeypadRedirectController(
            deviceType: AAEDeviceType,
            lock: Lock,
            val keypad: Keypad,
            val keypadSettingsVersion: String
        ) : AbsLockRedirectController(deviceType, lock)

        /**
         * Controller for lock redirection
         */
        class LockRedirectController(deviceType: AAEDeviceType, lock: Lock) :
            AbsLockRedirectController(deviceType, lock)
    }

    companion object {
        /**
         * One logger in the companion serves every nested controller, so all their messages carry
         * the outer class's simple name.
         */
        private val logger = LoggerFactory.getLogger(ActivityRedirectController::class.simpleName)
    }
}
