/*
 * Defines every command as one sealed hierarchy. Commands without data are singleton objects, and
 * commands with data are classes that hold their arguments. Credential commands also implement
 * CredentialProvider, so code can read their credential through one interface. ReSync implements
 * CommandWrapper and holds a list of resync operations along with another command. Several
 * entry-code commands are deprecated, and their annotations point to the matching credential
 * commands.
 */
package com.quabevan.ble.connection.supporting

import com.quabevan.ble.configurators.Parameter
import com.quabevan.ble.connection.TimeZoneOffsets
import com.quabevan.model.credentials.Credential
import com.quabevan.model.supporting.position.DoorPosition
import com.quabevan.model.supporting.position.LockPosition

/**
 * Because the class is sealed, every subclass must be declared here, so a `when` over Command can
 * be exhaustive without an else branch.
 */
sealed class Command {
    companion object {
        val TAG: String = Command::class.java.simpleName
    }

    /**
     * With no arguments, a ReSync holds all three operations and wraps a LoopBack that carries
     * Unit.
     */
    class ReSync(
            internal val operations: Array<ReSyncOperation> = ReSyncOperation.values(),
            override val command: Command = LoopBack(Unit)
    ) : Command(), CommandWrapper {
        /**
         * The declaration order sets the default order: OFFLINE_KEYS, CREDENTIALS, TIME.
         */
        enum class ReSyncOperation { OFFLINE_KEYS, CREDENTIALS, TIME }
    }

    object NoOp : Command()
    object Unlock : Command()
    object Lock : Command()
    object Unlatch : Command()
    object GetNumLockEvents : Command()
    object GetLockEvent : Command()
    object ResetMagnetometer : Command()
    object CommitMagnetometerCalibration : Command()
    object GetStatus : Command()
    object UnityHostFactoryReset : Command()

    object DeleteAllPinCredentials : Command()
    /**
     * These four credential classes differ only in type, so callers choose the action by class and
     * read the credential through CredentialProvider.
     */
    class SetCredential(override val credential: Credential) : Command(), CredentialProvider
    class SetCredentialSchedule(override val credential: Credential) : Command(), CredentialProvider
    class DeleteCredential(override val credential: Credential) : Command(), CredentialProvider
    class CommitCredential(override val credential: Credential) : Command(), CredentialProvider

    @Deprecated("This api will be removed in a future release.  Please use 'SetCredential(credential)' instead.", ReplaceWith("setCredential(credential)", "com.quabevan.model.credentials.Credential"))
    class SetEntryCode(override val credential: Credential) : Command(), CredentialProvider
    @Deprecated("This api will be removed in a future release.  Please use 'SetCredentialSchedule(credential)' instead.", ReplaceWith("setCredentialSchedule(credential)", "com.quabevan.model.credentials.Credential"))
    class SetEntryCodeSchedule(override val credential: Credential) : Command(), CredentialProvider
    @Deprecated("This api will be removed in a future release.  Please use 'DeleteCredential(credential)' instead.", ReplaceWith("DeleteCredential(credential)", "com.quabevan.model.credentials.Credential"))
    class DeleteEntryCode(override val credential: Credential) : Command(), CredentialProvider
    @Deprecated("This api will be removed in a future release.  Please use 'CommitCredential(credential)' instead.", ReplaceWith("CommitCredential(credential)", "com.quabevan.model.credentials.Credential"))
    class CommitEntryCode(override val credential: Credential) : Command(), CredentialProvider

    @Deprecated("This api will be removed in a future release.  Please use 'DeleteAllPinCredentials(credential)' instead.", ReplaceWith("DeleteAllPinCredentials(credential)"))
    object DeleteAllEntryCodes : Command()

    /**
     * Being a data class, two instances with the same factoryResetParam are equal, while the other
     * classes here compare by identity.
     */
    data class FactoryResetDefault(val factoryResetParam: Int) : Command()
    class AdjustTimeZone(val timeZoneOffsets: TimeZoneOffsets) : Command()
    class SetSetting(val parameter: Parameter<*>) : Command()
    class GetSetting(val parameter: Parameter<*>) : Command()
    class SetRTC(val time: Long) : Command()
    class CalibrateMagnetometer(val lockPosition: LockPosition, val doorPosition: DoorPosition, val manual: Boolean) : Command()
    /**
     * The bound T : Any rules out a null value, and ReSync's default passes Unit.
     */
    class LoopBack<T : Any>(val value: T) : Command()
    class GetDoorState(val parameter: Parameter<*>) : Command()
    class GetTelemetry(val value: String) : Command()
    class SendWifiCredentials(val ssid: String, val password: String?) : Command()
    class WriteHandshakeKey(val bytes: ByteArray, val slot: Int) : Command()
    class DeleteHandshakeKey(val slot: Int) : Command()
}
