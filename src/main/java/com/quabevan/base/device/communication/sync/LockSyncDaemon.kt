package com.quabevan.base.device.communication.sync

import com.quabevan.base.device.communication.connection.BleConnection
import com.quabevan.base.device.communication.connection.reconnectAs
import com.quabevan.base.device.communication.model.OfflineKey
import com.quabevan.base.device.communication.sync.model.SyncState
import com.quabevan.base.device.communication.sync.model.SyncSubject
import com.quabevan.base.device.model.isAtLeast
import com.quabevan.base.exception.toDeviceSyncException
import com.quabevan.base.util.AsyncResult
import com.quabevan.base.util.asAsyncResult
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.andThen
import com.github.michaelbull.result.mapError
import com.github.michaelbull.result.onFailure
import java.util.EnumSet
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KLogger
import mu.KotlinLogging

/**
 * Daemon that synchronizes lock data with the host.
 *
 * A subject that is no longer pending is skipped, unless the synchronization was started automatically.
 *
 * In addition, only one synchronization can be running at any given time.
 *
 * @constructor Creates a daemon responsible for the synchronization of lock data with the host
 * @param customScope The `CoroutineScope` the daemon runs in
 */
internal class LockSyncDaemon(
  customScope: CoroutineScope? = null,
) {

  companion object {

    /**
     * This is in milliseconds, as passed to delay before a full sync.
     */
    const val FULL_SYNC_DELAY = 100L

    /** The base logger instance */
    private val logger: KLogger = KotlinLogging.logger(LockSyncDaemon::class.java.simpleName)

  }

  /** The connection used to reach the device */
  lateinit var deviceConnection: BleConnection

  /** The offline keys to be written to the lock */
  var offlineKeys: List<OfflineKey> = emptyList()

  /** The state of the synchronization */
  var syncState: StateFlow<SyncState>
    private set

  /** The mutex used to ensure serial execution of device synchronizations */
  private val lockMutex = Mutex()

  /** The flow corresponding to the sync state */
  private val syncStateFlow = MutableStateFlow<SyncState>(SyncState.Idle)

  /** The scope in which synchronizations will run */
  private val syncScope: CoroutineScope = customScope ?: daemonScope

  /** Synchronization requests will populate this set */
  private var pendingSyncs: EnumSet<SyncSubject> = EnumSet.noneOf(SyncSubject::class.java)

  init {
    // The mutable flow is exposed only as a read-only StateFlow, so only this class changes the
    // state.
    @Suppress("UNCHECKED_CAST")
    syncState = syncStateFlow as StateFlow<SyncState>
  }

  /**
   * Synchronizes lock data with the host.
   *
   * Synchronizations are execute serially to ensure that no two operations are associated to the same unity message slot.
   *
   * @param subjects The subjects to synchronize
   * @param isAutoSync Whether the subjects are synchronized even if they are no longer pending
   */
  fun syncSubjects(subjects: EnumSet<SyncSubject>, isAutoSync: Boolean): AsyncResult {
    logger.d("Trying to synchronize $subjects")
    return syncScope.async {
      try {
        sync(subjects, isAutoSync)
        // This is Ok even if single subjects failed, because those failures are only logged inside
        // syncOperation. Err comes from exceptions that escape it, such as a failing reconnect or
        // an uninitialized deviceConnection.
        Ok(Unit)
      } catch (throwable: Throwable) { // Custom coroutine cancellation exception
        // Only real cancellation is rethrown so the coroutine stops. A
        // TimeoutCancellationException becomes an Err instead, so a timeout is reported as a sync
        // failure rather than cancelling the caller.
        if (throwable is CancellationException && throwable !is TimeoutCancellationException) {
          throw throwable
        } else {
          Err(throwable)
        }
      }.mapError {
        // Every failure reaches the caller wrapped as a device sync exception.
        it.toDeviceSyncException(msgSource = "Failed to sync properly")
      }
    }.asAsyncResult()
  }

  /**
   * Starts an automatic synchronization of all subjects after [FULL_SYNC_DELAY] milliseconds.
   */
  fun scheduleFullSync() {
    val subjects = EnumSet.allOf(SyncSubject::class.java)
    // The full sync runs in the background and its outcome is not returned to anyone. It always
    // passes isAutoSync = true, so every subject runs even if it is not pending.
    syncScope.launch {
      delay(FULL_SYNC_DELAY)
      sync(subjects, true)
    }
  }

  /**
   * Waits until no subject is being synchronized, then synchronizes the given subjects one after another.
   *
   * @param subjects The subjects to synchronize
   * @param isAutoSync Whether the subjects are synchronized even if they are no longer pending
   */
  private suspend fun sync(subjects: EnumSet<SyncSubject>, isAutoSync: Boolean) {
    // This suspends until no subject is running before the subjects are queued. Only then are they
    // added to the pending set.
    syncState.first { it == SyncState.Idle }
    // The subjects stay pending until synced. A non-automatic run skips any subject that an
    // overlapping run has already synced.
    pendingSyncs.addAll(subjects)
    // One request is shared by all subjects of this run, so they all see the same isAutoSync flag.
    val request = SyncRequest(isAutoSync)
    // Subjects always run in this fixed order, whatever order the caller intended for the set.
    if (subjects.contains(SyncSubject.FirmwareVersions)) {
      syncOperation(request, SyncSubject.FirmwareVersions, ::syncFirmwareVersions).invoke()
    }
    if (subjects.contains(SyncSubject.IsOfflineEnabled)) {
      syncOperation(request, SyncSubject.IsOfflineEnabled, ::syncOfflineKeys).invoke()
    }
    if (subjects.contains(SyncSubject.DateTime)) {
      syncOperation(request, SyncSubject.DateTime, ::syncDateTime).invoke()
    }
    if (subjects.contains(SyncSubject.LockParameters)) {
      syncOperation(request, SyncSubject.LockParameters, ::syncParameters).invoke()
    }
    if (subjects.contains(SyncSubject.UnityHostLockInfo)) {
      syncOperation(request, SyncSubject.UnityHostLockInfo, ::syncUnityHostLockInfo).invoke()
    }
    if (subjects.contains(SyncSubject.Events)) {
      syncOperation(request, SyncSubject.Events, ::syncOfflineEvents).invoke()
    }
    if (subjects.contains(SyncSubject.CredentialsAndSchedules)) {
      syncOperation(request, SyncSubject.CredentialsAndSchedules, ::syncCredentialsAndSchedules).invoke()
    }
    if (subjects.contains(SyncSubject.KeypadFirmwareUpdateStatus)) {
      syncOperation(request, SyncSubject.KeypadFirmwareUpdateStatus, ::syncKeypadFirmware).invoke()
    }
    if (subjects.contains(SyncSubject.DoorPositionSensorFirmwareUpdateStatus)) {
      syncOperation(request, SyncSubject.DoorPositionSensorFirmwareUpdateStatus, ::syncDoorPositionSensorFirmware).invoke()
    }
  }

  /**
   * Builds the operation synchronizing a single subject.
   *
   * The device is reconnected with the access level required by the subject, and [block] only runs if that level
   * was granted. Failures of [block] are logged, and the subject is no longer pending afterwards.
   *
   * @param request The synchronization run the operation belongs to
   * @param subject The subject to synchronize
   * @param block The synchronization of the subject
   */
  private fun syncOperation(
    request: SyncRequest,
    subject: SyncSubject,
    block: suspend () -> Unit,
  ): suspend () -> Unit = {
    if (request.isAutoSync || isSubjectPending(subject)) {
      // The mutex is held for one subject at a time, not for the whole run. Subjects of two
      // concurrent runs may therefore alternate, but no two subjects are ever processed at once.
      lockMutex.withLock {
        syncStateFlow.value = SyncState.Running(subject)
        try {
          val accessLevel = deviceConnection.reconnectAs(subject.requiredAccessLevel, false)
          // The block runs only if the reconnect succeeded with at least the required access
          // level. Otherwise the subject is not marked synced and stays pending for a later run.
          if (accessLevel is Ok && accessLevel.value.isAtLeast(subject.requiredAccessLevel)) {
            val result = try {
              // This stops here if the coroutine was cancelled during the reconnect, before any
              // request is sent to the device.
              coroutineContext.ensureActive()
              block()
              Ok(Unit)
            } catch (throwable: Throwable) { // Custom coroutine cancellation exception
              // Real cancellation is rethrown and stops the whole run. A timeout is caught as a
              // normal failure, so the remaining subjects of this run still execute.
              if (throwable is CancellationException && throwable !is TimeoutCancellationException) {
                throw throwable
              } else {
                Err(throwable)
              }
            }
            if (result is Err) {
              logger.w(result.error, "Synchronization of $subject failed")
            }
            // The subject is marked synced even when the block failed. That failure was only
            // logged, so a run that skips non-pending subjects will not retry it.
            markSubjectSynced(subject)
          }
        } finally {
          // The state is reset in finally, even on cancellation or an exception from reconnectAs.
          // Otherwise callers waiting for Idle in sync would wait forever.
          syncStateFlow.value = SyncState.Idle
        }
      }
    }
  }

  /**
   *  A suspendable function that builds and requests a [SyncFirmwareVersions.Request] and processes the result.
   */
  private suspend fun syncFirmwareVersions() {
    coroutineScope {
      val request = SyncFirmwareVersions.Request(useLegacyFormat = true)
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of firmware versions synchronization failed in $lockSource" }
      }
    }
  }

  /**
   * Requests the synchronization of the offline keys, ordered by their slot.
   */
  private suspend fun syncOfflineKeys() {
    coroutineScope {
      // The keys are sent ordered by slot. The sort returns a new list, so offlineKeys itself
      // keeps its order.
      val request = SyncOfflineKeys.Request(offlineKeys.sortedBy { it.slot })
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of offline credentials synchronization failed in $lockSource" }
      }
    }
  }

  /**
   * Requests the synchronization of the lock's date and time.
   */
  private suspend fun syncDateTime() {
    coroutineScope {
      val request = SyncDateTime.Request()
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of date and time synchronization failed in $lockSource" }
      }
    }
  }

  /**
   *  Internal suspendable function to sync the lock's Parameter settings
   *  @see LockParametersSyncMonitor
   */
  private suspend fun syncParameters() {
    val monitor = LockParametersSyncMonitor()
    // Each lock-parameter request gets a fresh random header.
    val header = SyncMessageHeader.getNextRandomHeader()
    val request = LockParametersSyncDataRequest(header, monitor)

    coroutineScope {
      deviceConnection.requestSync(request, monitor)
        .andThen {
        // The request is sent first, then the monitor result is awaited. A failure of either step
        // ends in the single warning below.
        monitor.result.await()
      }.onFailure { err ->
        logger.w(err) { "Request of lock parameter synchronization failed in $lockSource" }
      }
    }
  }

  /**
   * Internal suspendable function to sync the hosts lock Info
   * @see UnityHostLockInfoSyncMonitor
   */
  private suspend fun syncUnityHostLockInfo() {
    val monitor = UnityHostLockInfoSyncMonitor()
    val header = SyncMessageHeader.getNextRandomHeader()
    val request = UnityHostLockInfoSyncDataRequest(header, monitor)

    coroutineScope {
      deviceConnection.requestSync(request, monitor)
        .andThen {
          // The monitor result is awaited only if sending the request succeeded.
          monitor.result.await()
        }.onFailure { err ->
        logger.w(err) { "Request of unity host lock info synchronization failed in $lockSource" }
      }
    }
  }

  /**
 * Internal suspendable function to sync the lock's events
 * @see LockEventsSyncMonitor
 */
  private suspend fun syncOfflineEvents() {
    val monitor = LockEventsSyncMonitor()
    val header = SyncMessageHeader.getNextRandomHeader()
    val request = LockEventsSyncDataRequest(header, monitor)

    coroutineScope {
      deviceConnection.requestSync(request, monitor)
        .andThen { monitor.result.await() }
    }
  }

  /**
   * Requests the synchronization of the credentials and schedules.
   */
  private suspend fun syncCredentialsAndSchedules() {
    coroutineScope {
      val request = SyncCredentialsAndSchedules.Request()
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of credentials and schedules synchronization failed in $lockSource" }
      }
    }
  }

  /**
   * Requests the synchronization of the keypad firmware update status.
   */
  private suspend fun syncKeypadFirmware() {
    coroutineScope {
      val request = SyncKeypadFirmware.Request()
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of keypad firmware synchronization failed in $lockSource" }
      }
    }
  }

  /**
   * Requests the synchronization of the door position sensor firmware update status.
   */
  private suspend fun syncDoorPositionSensorFirmware() {
    coroutineScope {
      val request = SyncDoorPositionSensorFirmware.Request()
      val result = deviceConnection.requestSync(request)
      if (result is Err) {
        logger.w(result.error.rootCause) { "Request of door position sensor firmware synchronization failed in $lockSource" }
      }
    }
  }

  /**
 * A synchronization request has to currently be pending for the specified subject to allow execution.
 *
 * @param subject The subject to check
 * @return True if it is pending and false otherwise
 */
  private fun isSubjectPending(subject: SyncSubject) = pendingSyncs.contains(subject)

  /**
   * Removes the specified subject from the pending synchronizations.
   *
   * @param subject The subject that was synchronized
   */
  private fun markSubjectSynced(subject: SyncSubject) {
    pendingSyncs.remove(subject)
  }

  /**
 * A function encompassing the call stack which can be helpful when debugging.
 */
  private val lockSource get() = Throwable().stackTraceToString()

  /**
   * A synchronization run.
   *
   * @param isAutoSync Whether subjects are synchronized even if they are no longer pending
   */
  private class SyncRequest(val isAutoSync: Boolean)

}
