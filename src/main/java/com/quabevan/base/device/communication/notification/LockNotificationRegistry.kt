/*
 * Maps the command string of a lock response header to the payload parser that turns the response
 * into a notification. The lock deserializer asks for it through getPayloadParserByCommand and
 * throws when the result is null. The map is filled once, when the object is first used, by
 * registerDefaultParsers, and is read-only afterwards. Several commands share one parser instance.
 * Each SimplePayloadParser is tied to one notification class plus a flag saying whether header
 * fields must be copied into the payload first.
 */
package com.quabevan.base.device.communication.notification

import com.quabevan.base.device.communication.notification.model.lock.CalibrateMagnetometerResultNotification
import com.quabevan.base.device.communication.notification.model.lock.CalibrateStateNotification
import com.quabevan.base.device.communication.notification.model.lock.ClearAllKeycodesResultNotification
import com.quabevan.base.device.communication.notification.model.lock.ClearIoConfigNotification
import com.quabevan.base.device.communication.notification.model.lock.ClearKeycodeResultNotification
import com.quabevan.base.device.communication.notification.model.lock.CommitKeycodeResultNotification
import com.quabevan.base.device.communication.notification.model.lock.CreateCredentialNotification
import com.quabevan.base.device.communication.notification.model.lock.CredentialScheduleNotification
import com.quabevan.base.device.communication.notification.model.lock.DeleteCredentialNotification
import com.quabevan.base.device.communication.notification.model.lock.ErrorNotification
import com.quabevan.base.device.communication.notification.model.lock.ExtModuleSerialNumberNotification
import com.quabevan.base.device.communication.notification.model.lock.ExtModuleStatusNotification
import com.quabevan.base.device.communication.notification.model.lock.GetMasterCodeResultNotification
import com.quabevan.base.device.communication.notification.model.lock.IntErrorNotification
import com.quabevan.base.device.communication.notification.model.lock.LockActionResultNotification
import com.quabevan.base.device.communication.notification.model.lock.MatterCommissionNotification
import com.quabevan.base.device.communication.notification.model.lock.RebootNotification
import com.quabevan.base.device.communication.notification.model.lock.ScheduledOperationNotification
import com.quabevan.base.device.communication.notification.model.lock.SetBLEAddressNotification
import com.quabevan.base.device.communication.notification.model.lock.SetKeycodeResultNotification
import com.quabevan.base.device.communication.notification.model.lock.SetOutputConfigNotification
import com.quabevan.base.device.communication.notification.model.lock.TimeZoneNotification
import com.quabevan.base.device.communication.notification.model.lock.UnityHostLockInfoNotification
import com.quabevan.base.device.communication.notification.model.lock.UnityHostLockVersionsNotification
import com.quabevan.base.device.communication.notification.model.lock.UnlockUsingKeycodeResultNotification
import com.quabevan.base.device.communication.notification.model.lock.WifiSetupModeNotification
import com.quabevan.base.device.communication.notification.model.lock.ZwaveCmdNotification
import com.quabevan.base.device.communication.notification.parsing.payload.GetStatusPayloadParser
import com.quabevan.base.device.communication.notification.parsing.payload.LockParameterPayloadParser
import com.quabevan.base.device.communication.notification.parsing.payload.NotificationPayloadParser
import com.quabevan.base.device.communication.notification.parsing.payload.NullPayloadParser
import com.quabevan.base.device.communication.notification.parsing.payload.SimpleJsonParser
import com.quabevan.base.device.communication.notification.parsing.payload.SimplePayloadParser
import com.quabevan.base.device.communication.notification.parsing.payload.UnityPayloadParser

internal object LockNotificationRegistry {
    /**
     * Keys are exact, case-sensitive strings; spellings such as "ZWaveCmd", "ClearIOConfig" and
     * "SetWiFiSetupMode" must match the header's command character for character. Assigning the
     * same key twice would keep only the later parser.
     */
    private val payloadParsersByCommand: Map<String, NotificationPayloadParser> = buildMap {
        registerDefaultParsers(this)
    }

    /**
     * NullPayloadParser is referenced without a constructor call, so every caller gets the same
     * object.
     */
    private fun nullPayloadParser() = NullPayloadParser
    /**
     * Unlike nullPayloadParser, each call builds a new instance, so "GetLockEvent", "GetLog" and
     * "FactoryReset" each hold their own SimpleJsonParser.
     */
    private fun simpleJsonParser() = SimpleJsonParser()

    private fun registerDefaultParsers(parsersByCommand: MutableMap<String, NotificationPayloadParser>) {
        // GetStatusPayloadParser is registered for this one command only.
        parsersByCommand["GetStatus"] = GetStatusPayloadParser()

        // One instance serves both the read and the write parameter command, so both keys map to
        // the same object.
        LockParameterPayloadParser().let {
            parsersByCommand["GetParameter"] = it
            parsersByCommand["SetParameter"] = it
        }

        // With payloadRequiresHeader set, the deserializer copies header.command and header.index
        // into the payload before parsing. These four action commands therefore all bind to
        // LockActionResultNotification with the header fields available.
        SimplePayloadParser(LockActionResultNotification::class.java, payloadRequiresHeader = true).let {
            parsersByCommand["Lock"] = it
            parsersByCommand["Unlock"] = it
            parsersByCommand["Unlatch"] = it
            parsersByCommand["CalibrateLock"] = it
        }

        // The positional false is the payloadRequiresHeader flag, as the named argument on the
        // registrations above and below shows; with false the payload reaches the parser
        // unchanged.
        SimplePayloadParser(CalibrateStateNotification::class.java, false).let {
            parsersByCommand["CalibrateDPS"] = it
            parsersByCommand["CalibrateHPS"] = it
        }

        parsersByCommand["GetLockEvent"] = simpleJsonParser()
        parsersByCommand["GetLog"] = simpleJsonParser()

        // Each keycode command from here to "KeyCode_Unlock" has its own result class, and none
        // needs the header copied into its payload.
        SimplePayloadParser(SetKeycodeResultNotification::class.java, false).let {
            parsersByCommand["KeyCode_Set"] = it
        }

        SimplePayloadParser(CredentialScheduleNotification::class.java, false).let {
            parsersByCommand["KeyCode_Access"] = it
        }

        SimplePayloadParser(CommitKeycodeResultNotification::class.java, false).let {
            parsersByCommand["KeyCode_Commit"] = it
        }

        SimplePayloadParser(ClearKeycodeResultNotification::class.java, false).let {
            parsersByCommand["KeyCode_Clear"] = it
        }

        SimplePayloadParser(ClearAllKeycodesResultNotification::class.java, false).let {
            parsersByCommand["KeyCode_ClearAll"] = it
        }

        SimplePayloadParser(UnlockUsingKeycodeResultNotification::class.java, false).let {
            parsersByCommand["KeyCode_Unlock"] = it
        }

        SimplePayloadParser(TimeZoneNotification::class.java, false).let {
            parsersByCommand["TimeZone_Info"] = it
        }

        SimplePayloadParser(CalibrateMagnetometerResultNotification::class.java, false).let {
            parsersByCommand["MagCal"] = it
        }

        SimplePayloadParser(ZwaveCmdNotification::class.java, false).let {
            parsersByCommand["ZWaveCmd"] = it
        }

        // As with the parameter commands, one UnityPayloadParser instance answers both the get and
        // the set form.
        UnityPayloadParser().let {
            parsersByCommand["GetUnity"] = it
            parsersByCommand["SetUnity"] = it
        }

        // "UnityHostFactoryReset" binds to IntErrorNotification while "FactoryReset" below uses
        // the generic JSON parser, so the two resets produce different notification types.
        SimplePayloadParser(IntErrorNotification::class.java, false).let {
            parsersByCommand["UnityHostFactoryReset"] = it
        }

        simpleJsonParser().let {
            parsersByCommand["FactoryReset"] = it
        }

        SimplePayloadParser(UnityHostLockInfoNotification::class.java, false).let {
            parsersByCommand["UnityHostLockInfo"] = it
        }

        SimplePayloadParser(UnityHostLockVersionsNotification::class.java, false).let {
            parsersByCommand["UnityLockFWVersions"] = it
        }

        SimplePayloadParser(GetMasterCodeResultNotification::class.java, false).let {
            parsersByCommand["UnityGetKeyCode"] = it
        }

        // Besides the action commands, this is the only registration with payloadRequiresHeader
        // set to true, so ErrorNotification for "WifiSetupParamSent" also receives the header
        // fields in its payload.
        SimplePayloadParser(
            notificationClass = ErrorNotification::class.java,
            payloadRequiresHeader = true
        ).let {
            parsersByCommand["WifiSetupParamSent"] = it
        }

        SimplePayloadParser(ExtModuleStatusNotification::class.java, false).let {
            parsersByCommand["ExtModuleStatus"] = it
        }

        SimplePayloadParser(ExtModuleSerialNumberNotification::class.java, false).let {
            parsersByCommand["ExtModuleSerial"] = it
        }

        SimplePayloadParser(CreateCredentialNotification::class.java, false).let {
            parsersByCommand["EnterCredentialLearnMode"] = it
        }

        SimplePayloadParser(DeleteCredentialNotification::class.java, false).let {
            parsersByCommand["DeleteCredentialCommand"] = it
        }

        SimplePayloadParser(SetOutputConfigNotification::class.java, false).let {
            parsersByCommand["SetOutputConfig"] = it
        }

        SimplePayloadParser(ClearIoConfigNotification::class.java, false).let {
            parsersByCommand["ClearIOConfig"] = it
        }

        SimplePayloadParser(SetBLEAddressNotification::class.java, false).let {
            parsersByCommand["SetClientBLEAddress"] = it
        }

        SimplePayloadParser(RebootNotification::class.java, false).let {
            parsersByCommand["Reboot"] = it
        }

        // One instance handles both the get and the set of scheduled operations.
        SimplePayloadParser(ScheduledOperationNotification::class.java, false).let {
            parsersByCommand["GetScheduledOperation"] = it
            parsersByCommand["SetScheduledOperation"] = it
        }

        SimplePayloadParser(MatterCommissionNotification::class.java, false).let {
            parsersByCommand["SetMatterCommission"] = it
        }

        SimplePayloadParser(WifiSetupModeNotification::class.java, false).let {
            parsersByCommand["SetWiFiSetupMode"] = it
        }

        // "Nop" uses the shared NullPayloadParser object. A command not registered anywhere here
        // gets null from getPayloadParserByCommand and does not fall back to this parser.
        parsersByCommand["Nop"] = nullPayloadParser()
    }

    /**
     * Returns null for an unregistered command; the lock deserializer turns that into a
     * DeviceNotificationException that carries the command.
     */
    fun getPayloadParserByCommand(command: String): NotificationPayloadParser? {
        return payloadParsersByCommand[command]
    }
}
