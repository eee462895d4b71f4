/*
 * Keeps one lock's on-device state in step with the app's data over a BLE connection, and reports
 * each result as a DeviceSyncEvent on syncEventFlow instead of storing it. requestSync stamps
 * subjects as pending in subjectTimestamps and runs syncSubjects in jobScope. The observer set up
 * in start syncs every pending subject on each connected state and cancels those automatic syncs
 * on any other state. syncSubjects holds a "deviceSync" connection lock and visits subjects in a
 * fixed order, each under its own keyed mutex. deviceConnection is assigned only in start, and
 * stop cancels and joins every child of the shared job.
 */
package com.quabevan.base.device.communication.sync

import android.util.Log
import androidx.annotation.GuardedBy
import androidx.collection.ArrayMap
import com.quabevan.BrabeFen
import com.quabevan.base.device.communication.DeviceConnectionService
import com.quabevan.base.device.communication.command.DeleteLockHandshakeKeyCommand
import com.quabevan.base.device.communication.command.GetArmVersionCommand
import com.quabevan.base.device.communication.command.GetDateTimeCommand
import com.quabevan.base.device.communication.command.GetFirmwareVersionCommand
import com.quabevan.base.device.communication.command.GetLockEventCountCommand
import com.quabevan.base.device.communication.command.GetLockLogCommand
import com.quabevan.base.device.communication.command.GetLockParameterCommand
import com.quabevan.base.device.communication.command.GetUnityHostLockInfoCommand
import com.quabevan.base.device.communication.command.GetUnityHostLockVersionsCommand
import com.quabevan.base.device.communication.command.GetZWaveVersionCommand
import com.quabevan.base.device.communication.command.SetDateTimeCommand
import com.quabevan.base.device.communication.command.SetRawLockParameterCommand
import com.quabevan.base.device.communication.command.SetTimeZoneOffsetCommand
import com.quabevan.base.device.communication.command.SetupLockHandshakeKeyCommand
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.connection.BleConnection
import com.quabevan.base.device.communication.getConnectionOf
import com.quabevan.base.device.communication.model.ChipsetFirmwareVersion
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.FirmwareVersions
import com.quabevan.base.device.communication.model.isConnected
import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.model.OfflineKey
import com.quabevan.base.device.communication.model.requireHandshakeKey
import com.quabevan.base.device.communication.sync.model.DeviceSyncEvent
import com.quabevan.base.device.communication.sync.model.SyncState
import com.quabevan.base.device.communication.sync.model.SyncSubject
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.base.device.model.asLockOrNull
import com.quabevan.base.device.model.toFirmwareVersion
import com.quabevan.base.exception.BleDeviceOperationException
import com.quabevan.base.exception.DeviceCommandException
import com.quabevan.base.exception.DeviceSyncException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.flag
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.provider.NetworkState
import com.quabevan.base.provider.NetworkStateProvider
import com.quabevan.base.provider.getDeviceInfo
import com.quabevan.base.util.AsyncResult
import com.quabevan.base.util.KeyedMutex
import com.quabevan.base.util.asAsyncResult
import com.quabevan.data.RemoteDataRepo
import com.quabevan.model.data.capabilities.Capabilities
import com.quabevan.model.data.capabilities.Chipset
import com.quabevan.model.data.capabilities.asLockCapability
import com.quabevan.model.data.capabilities.concurrentBle
import com.quabevan.model.data.capabilities.supportsGNP
import com.quabevan.model.data.capabilities.supportsRTC
import com.quabevan.model.data.capabilities.zwaveEnabled
import com.quabevan.sdkConfig
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getOrThrow
import com.github.michaelbull.result.map
import com.github.michaelbull.result.mapError
import com.github.michaelbull.result.onSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Daemon that synchronizes lock data with the host.
 *
 * Subjects requested while the lock is not connected stay pending and are synchronized once it connects.
 */
class LockSyncDaemon(
	internal val deviceId: DeviceId,
	private val deviceService: DeviceConnectionService,
	private val deviceDataProvider: IDeviceDataProvider,
	private val networkStateProvider: NetworkStateProvider,
	private val syncEventFlow: MutableSharedFlow<in DeviceSyncEvent.LockSyncEvent>
) : DeviceSyncService.SyncDaemon {

	/**
	 * Written only under startStopMutex by start and stop; requestSync reads it under the same
	 * mutex to refuse work while stopped.
	 */
	@Volatile private var started: Boolean = false

	/**
	 * Not tied to job, so stop does not cancel the state flow, log lines or offline-key events
	 * launched here.
	 */
	internal val dispatcherScope = CoroutineScope(Dispatchers.Default)

	/** Job Bucket used for sync type requests */
	private val job = SupervisorJob()
	/**
	 * Parent of every coroutine stop cancels: requestSync calls, scheduleFullSync, the
	 * connection-state collector and, through syncJob, automatic syncs. Being a SupervisorJob, one
	 * failing child does not cancel its siblings.
	 */
	private val jobScope = CoroutineScope(job)

	/** Mutex used for starting and stopping */
	private val startStopMutex = Mutex()

	// -- Sync State Flow
	internal val syncStateFlow = MutableStateFlow<SyncState>(SyncState.Idle)
	/**
	 * Built once at construction; observeSyncState hands out this debounced view, not the raw
	 * syncStateFlow.
	 */
	private val syncState = createSyncStateFlow()

	/**
	 * Assigned in start; syncSubjects and sendCommand use it, so they need start to have run
	 * first.
	 */
	private lateinit var deviceConnection: BleConnection

	// -- Mutexes
	private val lockMutex = Mutex()
	/**
	 * One mutex per subject, so overlapping syncs of the same subject run one after another while
	 * different subjects may run concurrently.
	 */
	private val subjectMutexes = KeyedMutex<SyncSubject>()

	// -- Tracking Timestamps
	@GuardedBy("itself")
	private val subjectTimestamps: MutableMap<SyncSubject, Long> = mutableMapOf()

	/**
	 * Epoch milliseconds of the last error 133 seen by syncOfflineKeys; the starting 0 lets the
	 * 10-second skip check pass.
	 */
	internal var lastBusyErrorTime: Long = 0 // Time of the last BLE error 133 while syncing offline keys
	/**
	 * Carries one syncSubjects call's requested set; runWithSubjectLock reads only subjects.
	 */
	private class SubjectSyncRequest(val subjects: Set<SyncSubject>, val autoSync: Boolean)

	companion object {

		/**
		 * Milliseconds scheduleFullSync waits before syncing.
		 */
		const val FULL_SYNC_DELAY = 100L

		private val logger = BrabeFenLogging.getLogger("LockSyncDaemon")
		/**
		 * start checks isLoggable(Log.VERBOSE) on this logger before building its verbose message.
		 */
		internal val verboseLogger = logger.flag(sdkConfig.debug)
	}

	/**
	 * dropWhile skips the leading Idle values until the first non-Idle state, after which Idle
	 * waits 500 ms and other states pass at once. For example, Syncing, then Idle, then Syncing
	 * again 300 ms later never shows that Idle. SharingStarted.Eagerly starts collecting at
	 * construction, with Idle as the initial value.
	 */
	private fun createSyncStateFlow(): StateFlow<SyncState> {
		return syncStateFlow
			.dropWhile { state -> state == SyncState.Idle }
			.debounce { state -> if (state == SyncState.Idle) 500L else 0L }
			.onEach { state -> logger.d("Device sync state: $state @ $deviceId") }
			.stateIn(dispatcherScope, SharingStarted.Eagerly, SyncState.Idle)
	}

	/**
	 * Forgets every pending subject, so the next connected state triggers no automatic sync.
	 */
	internal fun clearSyncTimestamps() {
		synchronized(subjectTimestamps) {
			subjectTimestamps.clear()
		}
	}

	/**
	 * Returns true only if the subject was pending.
	 */
	private fun removeSubject(subject: SyncSubject): Boolean {
		return synchronized(subjectTimestamps) {
			subjectTimestamps.remove(subject) != null
		}
	}

	private fun removeSubjects(subjects: Set<SyncSubject>): Boolean {
		return synchronized(subjectTimestamps) {
			// map is not short-circuiting, so every subject is removed.
			val removed = subjects.map { subjectTimestamps.remove(it) }
			// True only if each subject was pending: with {Keys, DateTime} and only Keys pending,
			// Keys is removed and false is returned. An empty set returns true.
			removed.all { it != null }
		}
	}

	internal val remoteDataRepo: RemoteDataRepo
		get() = BrabeFen.run { remoteRepo }

	/** Runs a suspendable action with a subject-specific mutex if the subject was requested. */
	private suspend fun SubjectSyncRequest.runWithSubjectLock(
		subject: SyncSubject,
		block: suspend () -> Unit
	) {
		// Skipping absent subjects keeps the fixed order in syncSubjects while running only the
		// requested ones.
		if (subject !in subjects) {
			return
		}

		// Cancellation is logged and rethrown so the coroutine still ends cancelled; other
		// exceptions pass through uncaught and abort the remaining subjects.
		try {
			subjectMutexes.withLock(subject) {
				block()
			}
		} catch (e: CancellationException) {
			logger.w("Sync has been cancelled - ${e.message} @ $deviceId, subject=$subject")
			throw e
		}
	}

	/**
	 * True while the subject still has a request timestamp.
	 */
	private fun isSubjectPending(subject: SyncSubject): Boolean {
		return synchronized(subjectTimestamps) { subjectTimestamps.contains(subject) }
	}

	private fun emitOfflineKeyUpdated(
		key: OfflineKey,
		action: DeviceSyncEvent.OfflineKeyUpdated.KeySyncAction
	) {
		logger.w("Offline key successfully updated on device: action=${action}, key=${key}")

		// Emitting in dispatcherScope lets the key loop go on without waiting for subscribers.
		// Events may arrive after syncOfflineKeys returns, and stop does not cancel them.
		dispatcherScope.launch {
			syncEventFlow.emit(
				DeviceSyncEvent.OfflineKeyUpdated(deviceId, key, action)
			)
		}
	}

	internal suspend fun syncSubjects(subjects: Set<SyncSubject>, autoSync: Boolean) {
		// A missing subscriber is only logged; syncing still runs.
		if (syncEventFlow.subscriptionCount.value == 0) {
			logger.e("There isn't a sync event listener. Make sure that a device sync event handler has been initialized.")
		}

		// Held across all subjects and released in finally, even when a subject throws or the
		// coroutine is cancelled.
		val lock = deviceConnection.newConnectionLock("deviceSync").acquire()
		try {
			val syncRequest = SubjectSyncRequest(subjects, autoSync)

			// Subjects run sequentially in this order whatever order the caller's set has. An
			// exception in one skips every later subject: if Keys throws, DateTime through
			// DoorPositionSensorFirmwareUpdate do not run in this call. Finished subjects keep
			// their timestamps.
			syncRequest.runWithSubjectLock(SyncSubject.FirmwareVersions) { syncFirmwareVersions() }
			syncRequest.runWithSubjectLock(SyncSubject.Keys) { syncOfflineKeys() }
			syncRequest.runWithSubjectLock(SyncSubject.DateTime) { syncDateTime() }
			syncRequest.runWithSubjectLock(SyncSubject.Parameters) { syncLockParameters() }
			syncRequest.runWithSubjectLock(SyncSubject.UnityHostLockInfo) { syncUnityHostLockInfo() }
			syncRequest.runWithSubjectLock(SyncSubject.OfflineEvents) { syncLockEvents() }
			syncRequest.runWithSubjectLock(SyncSubject.Credentials) { emitCredentialSyncOperation() }
			syncRequest.runWithSubjectLock(SyncSubject.KeypadFirmwareUpdate) { emitKeypadFirmwareOperation() }
			syncRequest.runWithSubjectLock(SyncSubject.DoorPositionSensorFirmwareUpdate) { emitDoorPositionSensorFirmwareOperation() }
		} finally {
			lock.release()
		}
	}

	private suspend fun <T> sendCommand(command: DeviceCommand<T>): Result<T, DeviceCommandException> {
		// Every command is tagged "deviceSync", the same name as the connection lock.
		return deviceConnection.send(
			command.setTag("deviceSync")
		)
	}

	private suspend fun emitCredentialSyncOperation() {
		syncEventFlow.emit(DeviceSyncEvent.CredentialSyncOperation(deviceId))
	}

	private suspend fun syncDateTime() {
		// The lock's current time is read only for logging; the set is sent only when this read
		// succeeds.
		val getResult = sendCommand(GetDateTimeCommand())
		if (getResult is Ok) {
			val (dateTime) = getResult.value
			// Seconds since the epoch, used only in the log line below.
			val timestamp = System.currentTimeMillis() / 1000

			val setResult = sendCommand(SetDateTimeCommand())
			if (setResult is Ok) {
				dispatcherScope.launch {
					logger.d("Lock time was $dateTime, set to $timestamp @ $deviceId")
				}

				val capability = deviceDataProvider
					.getDeviceCapabilitiesOrNull(deviceId)
					?.asLockCapability()

				// Set the current offset (if it exists)
				if (capability != null && capability.supportsRTC()) {
					// The offset is sent only when capabilities exist, report RTC support and
					// offsets are known; its result is ignored.
					val tzOffsets = deviceDataProvider.getDeviceTimeZoneOffsetsOrNull(deviceId)
					if (tzOffsets != null) {
						sendCommand(SetTimeZoneOffsetCommand(tzOffsets))
					}
				}
			}
		}

		// Only a failed read is logged; a failed set is silent. DateTimeUpdated is emitted either
		// way.
		if (getResult is Err) {
			logger.w(getResult.error, "Get DateTime Failure during syncDateTime")
		}

		// Emit the update event
		syncEventFlow.emit(DeviceSyncEvent.DateTimeUpdated(deviceId))
	}

	private suspend fun emitDoorPositionSensorFirmwareOperation() {
		syncEventFlow.emit(DeviceSyncEvent.DoorPositionSensorFirmwareOperation(deviceId))
	}

	override fun observeSyncState(): StateFlow<SyncState> {
		return this.syncState
	}

	@Suppress("UNCHECKED_CAST")
	private suspend fun syncFirmwareVersions() {
		// Keyed by chipset slot; slot 1 comes from the primary firmware command, slots 2 to 5 from
		// fetchFirmwareVersions.
		val firmwareVersions = hashMapOf<Int, ChipsetFirmwareVersion>()
		val capability = deviceDataProvider.getDeviceCapabilitiesOrNull(deviceId)

		val chipsets = deviceDataProvider.getChipsetsFromCapability(deviceId)

		// Fetch the primary firmware version
		val primaryResult = sendCommand(GetFirmwareVersionCommand()).unwrapOrThrow()
		if (primaryResult is Ok) {
			val firmwareVersion = primaryResult.value

			(chipsets as Map<Int, Chipset?>).getOrDefault(1, null)?.let {
				firmwareVersions[1] = ChipsetFirmwareVersion(it, firmwareVersion)
			}
		}

		if (capability != null) {
			// Any other capability type throws IllegalArgumentException here, which aborts this
			// and all later subjects.
			require(capability is Capabilities.LockCapabilities) { "Is not lock capability" }

			// Fetch the secondary chipset firmware versions
			val returnVersions = fetchFirmwareVersions(capability)
			returnVersions.forEach {
				// Assign chipset to firmware version (if it exists)
				firmwareVersions[it.key] = ChipsetFirmwareVersion(
					chipsets[it.key] ?: Chipset.UNKNOWN,
					it.value
				)
			}
		}

		// Retrieve info about firmware updates for this device from the cloud
		val firmwareUpdateInfo = try {
			// Only entries with known chipset and version are queried, keyed by chipset id. For
			// example, {1: known chipset at a known version, 2: UNKNOWN chipset} yields a
			// one-entry map. If two slots share a chipset id, associate keeps the later one.
			val lockChipsets = firmwareVersions.values
				.filter { it.chipset != Chipset.UNKNOWN && it.version != FirmwareVersion.UNKNOWN }
				.associate { it.chipset.id to it.version }

			if (lockChipsets.isNotEmpty()) {
				deviceDataProvider.getLockFirmwareUpdatesInfo(deviceId, lockChipsets)
			} else {
				// An empty list means nothing to query, while null below means the lookup failed.
				emptyList()
			}
		} catch (e: Throwable) {
			// TimeoutCancellationException extends CancellationException, so timeouts are treated
			// as ordinary failures while real cancellation propagates.
			if (e is CancellationException && e !is TimeoutCancellationException) {
				throw e
			}

			logger.w(e, "Can't retrieve firmware updates info")
			null
		}

		syncEventFlow.emit(
			DeviceSyncEvent.FirmwareVersionsUpdated(
				deviceId,
				FirmwareVersions(firmwareVersions),
				firmwareUpdateInfo
			)
		)
	}

	private suspend fun emitKeypadFirmwareOperation() {
		syncEventFlow.emit(DeviceSyncEvent.KeypadFirmwareOperation(deviceId))
	}

	/**
	 * Branches are tried in order and only one runs. If the slot-2 chipset is one of the two
	 * listed types, ARM and Z-Wave versions are read. Otherwise GNP support uses one combined
	 * command. Otherwise a Z-Wave capability reads the ZWaveEnabled parameter first. Otherwise
	 * concurrentBle decides. For example, concurrentBle 2 with standalone null reads
	 * GetUnityHostLockInfo, while standalone true returns an empty map.
	 */
	private suspend fun fetchFirmwareVersions(capability: Capabilities.LockCapabilities): Map<Int, FirmwareVersion> {
		val chipsets = deviceDataProvider.getChipsetsFromCapability(deviceId)

		val mainCpu = chipsets[2]
		val target2Cpu = chipsets[3]
		val target3Cpu = chipsets[4]
		val target4Cpu = chipsets[5]

		val versions: ArrayMap<Int, FirmwareVersion> = ArrayMap()

		if (mainCpu in setOf(Chipset.YaleSt1, Chipset.YaleSt2)) {
			sendCommand(GetArmVersionCommand()).unwrapOrThrow().onSuccess {
				versions[2] = it.firmwareVersion.toFirmwareVersion()
			}
			sendCommand(GetZWaveVersionCommand()).unwrapOrThrow().onSuccess {
				versions[3] = it.firmwareVersion.toFirmwareVersion()
			}
		} else if (capability.supportsGNP()) {
			sendCommand(GetUnityHostLockVersionsCommand()).unwrapOrThrow().onSuccess {
				// Main Cpu Version if the chipset ID contains HostCpu
				if (mainCpu?.id?.contains(Chipset.HostCpu.id, true) == true) {
					versions[2] = it.firmwareVersions.mainCpuVersion.toFirmwareVersion()
				}

				// Target Version 2 if the chipset ID contains HostCpu
				if (target2Cpu?.id?.contains(Chipset.HostCpu.id, true) == true) {
					versions[3] = it.firmwareVersions.target2Version.toFirmwareVersion()
				}

				// Target Version 3 if the chipset ID contains HostCpu
				if (target3Cpu?.id?.contains(Chipset.HostCpu.id, true) == true) {
					versions[4] = it.firmwareVersions.target3Version.toFirmwareVersion()
				}

				// Target Version 4 if the chipset ID contains HostCpu
				if (target4Cpu?.id?.contains(Chipset.HostCpu.id, true) == true) {
					versions[5] = it.firmwareVersions.target4Version.toFirmwareVersion()
				}
			}
		} else if (capability.zwaveEnabled()) {
			// getOrThrow throws when the parameter read fails, so no Z-Wave version is tried.
			val zwaveEnabled = sendCommand(GetLockParameterCommand(LockParameter.ZWaveEnabled.Key))
				.map { it.param.enabled }
				.getOrThrow()

			if (zwaveEnabled) {
				sendCommand(GetZWaveVersionCommand()).unwrapOrThrow().onSuccess {
					versions[2] = it.firmwareVersion.toFirmwareVersion()
				}
			}
		} else {
			val concurrentBle = capability.concurrentBle()
			if (concurrentBle < 2) {
				sendCommand(GetArmVersionCommand()).unwrapOrThrow().onSuccess {
					versions[2] = it.firmwareVersion.toFirmwareVersion()
				}
			} else if (capability.standalone != true) {
				// If concurrent is supported, then the version is reported in GetUnityHostLockInfo
				sendCommand(GetUnityHostLockInfoCommand()).unwrapOrThrow().onSuccess {
					versions[2] = it.info.firmwareVersion.toFirmwareVersion()
				}
			}
		}

		return versions
	}

	/**
	 * Timestamps are recorded before the started check, so even a request refused while stopped
	 * leaves its subjects pending. A repeated request overwrites the earlier timestamp.
	 */
	override fun requestSync(subjects: Set<SyncSubject>): AsyncResult<Result<Unit, DeviceSyncException>> {
		synchronized(subjectTimestamps) {
			subjects.forEach { subject ->
				subjectTimestamps[subject] = System.currentTimeMillis()
			}
		}

		return jobScope.async {
			startStopMutex.withLock {
				if (!started) {
					// Returns an Err without touching the device when the daemon is not started.
					return@async Err(DeviceSyncException("Sync daemon is stopped"))
				}
			}

			val result: Result<Unit, Throwable> = try {
				syncSubjects(subjects, false)
				Ok(Unit)
			} catch (e: Throwable) {
				// Real cancellation propagates so the async ends cancelled; timeouts and other
				// failures become Err.
				if (e is CancellationException && e !is TimeoutCancellationException) {
					throw e
				}
				Err(e)
			}

			result.mapError {
				// A DeviceSyncException passes through unchanged; anything else is wrapped with
				// the original as cause.
				when (it) {
					is DeviceSyncException -> it
					else -> DeviceSyncException("Device sync failure", it)
				}
			}
		}.asAsyncResult()
	}

	/**
	 * Starts an automatic synchronization of all subjects after [FULL_SYNC_DELAY] milliseconds.
	 */
	fun scheduleFullSync() {
		// The full sync runs in the background and its outcome is not returned to anyone. It is an
		// automatic sync, like the one a new connection starts.
		jobScope.launch {
			// This path neither records timestamps nor checks started.
			delay(FULL_SYNC_DELAY)
			syncSubjects(SyncSubject.ALL, true)
		}
	}

	// -- Fetch Offline Events
	private suspend fun syncLockEvents() {
		// Lock events are only synced while online
		if (networkStateProvider.getNetworkState() != NetworkState.ONLINE) {
			logger.w("Lock events synchronization has been skipped while offline")
			return
		}

		// Get Count of New Event Logs and Verify Count Indicates New Logs
		val unreadEvents = sendCommand(GetLockEventCountCommand()).getOrThrow().unreadEvents

		// A failed count read throws through getOrThrow before this check.
		if (unreadEvents != 0) {
			var i = 0
			// One log read per unread event. A failed read emits nothing but still counts, so a
			// count of 3 with one failure emits 2 events. A negative count runs no reads and logs
			// nothing.
			while (i < unreadEvents) {
				val getLogResult = sendCommand(GetLockLogCommand()).unwrapOrThrow()
				if (getLogResult is Ok) {
					val notification = getLogResult.value
					syncEventFlow.emit(
						DeviceSyncEvent.DeviceLogEventReceived(deviceId, notification.jsonObject)
					)
				}
				i++
			}
		} else {
			// If unread events value is 0 then there are no new events to process
			logger.w("No Offline Events Unread")
		}
	}

	// -- Lifecycle
	override suspend fun start(): Boolean {
		// A second start returns false without subscribing again.
		startStopMutex.withLock {
			if (started) {
				return false
			} else {
				started = true
			}

			if (verboseLogger.isLoggable(Log.VERBOSE)) {
				verboseLogger.v("Starting lock sync daemon @ $deviceId...")
			}

			// A child of job, so stop cancels it too. Keeping it separate lets a disconnect cancel
			// only automatic syncs, not requestSync calls or this collector.
			val syncJob = SupervisorJob(job)
			this.deviceConnection = this.deviceService.getConnectionOf(this.deviceId, ConnectionType.BLE) as BleConnection
			this.deviceConnection.observeConnectionState()
				.onEach { state ->
					// Sync pending subjects once connected, cancel running syncs otherwise
					if (state.isConnected()) {
						// A snapshot taken under the lock, so requests arriving during the sync do
						// not alter the set being iterated.
						val pendingSubjects = synchronized(subjectTimestamps) { subjectTimestamps.keys.toSet() }
						if (pendingSubjects.isNotEmpty()) {
							CoroutineScope(syncJob).launch {
								try {
									syncSubjects(pendingSubjects, true)
								} catch (e: Throwable) {
									if (e is CancellationException && e !is TimeoutCancellationException) {
										throw e
									}
									// Automatic syncs only log failures; nothing reports them to a
									// caller.
									logger.w(e, "Automatic sync failed @ $deviceId")
								}
							}
						}
					} else {
						// cancelChildren leaves syncJob active, so a later connected state can
						// launch again.
						syncJob.cancelChildren()
					}
				}
				.launchIn(jobScope)

			return true
		}
	}

	override suspend fun stop(): Boolean {
		startStopMutex.withLock {
			if (!started) {
				return false
			} else {
				started = false
			}

			// Cancel all active coroutines that are children of
			// the underlying job and wait for them to finish
			val jobs = job.children.toList()
			// NonCancellable keeps the joins going if the caller is cancelled meanwhile. Pending
			// timestamps are kept.
			withContext(NonCancellable) {
				jobs.forEach { cancelJob -> cancelJob.cancelAndJoin() }
			}

			return true
		}
	}

	/**
	 * True only when every given subject was pending; see removeSubjects.
	 */
	override fun suppressSync(subjects: Set<SyncSubject>): Boolean =
		removeSubjects(subjects)

	private suspend fun syncOfflineKeys() {
		fun handleOfflineKeyError(error: DeviceCommandException) {
			logger.w(error, "Sync offline Key failed")
			val bleError = error.cause as? BleDeviceOperationException
			// Only error 133 found in the cause starts the skip window; other errors are only
			// logged, and the loops go on.
			if (bleError != null && bleError.error == 133) {
				lastBusyErrorTime = System.currentTimeMillis()
			}
		}

		// Skip if a BLE error 133 was received within the last 10 seconds
		if (System.currentTimeMillis() - lastBusyErrorTime < 10000) {
			// For example, an error at time t makes a call at t+9,999 ms return here, while a call
			// at t+10,000 ms proceeds.
			return
		}

		val offlineKeys = deviceDataProvider.getDeviceOfflineKeysOrNull(deviceId)
		if (offlineKeys == null || (
				offlineKeys.created.isEmpty() && offlineKeys.deleted.isEmpty()
			)
		) {
			logger.w("There are no offline keys to update")
			return
		}

		logger.i("Syncing offline keys: $offlineKeys...")

		// Delete removed keys
		for (keyToDelete in offlineKeys.deleted) {
			// Deletions run before loads, and a failed command does not stop either loop.
			val result = sendCommand(DeleteLockHandshakeKeyCommand(keyToDelete.slot))
			if (result is Err) {
				handleOfflineKeyError(result.error)
			}
			if (result is Ok) {
				emitOfflineKeyUpdated(
					keyToDelete,
					DeviceSyncEvent.OfflineKeyUpdated.KeySyncAction.DELETED,
				)
			}
		}

		// Load new keys in ascending slot order
		for (keyToLoad in offlineKeys.created.sortedBy(OfflineKey::slot)) {
			val result = sendCommand(
				SetupLockHandshakeKeyCommand(
					keyToLoad.slot,
					keyToLoad.requireHandshakeKey()
				)
			)
			if (result is Err) {
				handleOfflineKeyError(result.error)
			}
			if (result is Ok) {
				emitOfflineKeyUpdated(
					keyToLoad,
					DeviceSyncEvent.OfflineKeyUpdated.KeySyncAction.LOADED,
				)
			}
		}
	}

	private suspend fun syncLockParameters() {
		val lock = deviceDataProvider.getDeviceInfo(deviceId).asLockOrNull()
		// Returns early for a non-lock device or when there is nothing to set.
		val lockParamsToUpdate = lock?.parametersToSet

		if (lockParamsToUpdate == null) {
			logger.d("There are no lock parameters to update")
			return
		}

		val setParamsMap = ArrayMap<String, Long>()
		lockParamsToUpdate.forEach { (param, value) ->
			val paramKey = if (param.startsWith("AUG_PARAM_")) {
				// Drops the 10-character prefix "AUG_PARAM_", so "AUG_PARAM_X" is sent as "X".
				param.substring(10)
			} else {
				param
			}
			// Long.toUInt keeps the low 32 bits, so a negative value is sent wrapped.
			if (sendCommand(
					SetRawLockParameterCommand(paramKey, value.toUInt())
				) is Ok
			) {
				// The event map uses the original name, prefix included, and holds only parameters
				// whose command succeeded.
				setParamsMap[param] = value
			}
		}

		if (setParamsMap.isEmpty()) {
			logger.i("Lock Parameters has no item needs to be updated")
			return
		}

		val lockParamEvent = DeviceSyncEvent.LockParametersUpdated(deviceId, setParamsMap)
		syncEventFlow.emit(lockParamEvent)
	}

	private suspend fun syncUnityHostLockInfo() {
		// Missing or non-lock capabilities throw IllegalArgumentException here, which skips the
		// subjects that follow in syncSubjects.
		val capability = requireNotNull(deviceDataProvider.getDeviceCapabilitiesOrNull(deviceId)) {
			"Lock capability is null"
		}
		require(capability is Capabilities.LockCapabilities) { "Is not lock capability" }
		val isStandalone = capability.standalone

		// Only an explicit false queries the lock; null takes the standalone branch below, unlike
		// fetchFirmwareVersions, where null counts as not standalone.
		if (isStandalone == false) {
			val getUnityHostLockInfo = sendCommand(GetUnityHostLockInfoCommand())
			if (getUnityHostLockInfo is Ok) {
				syncEventFlow.emit(
					DeviceSyncEvent.UnityHostLockInfoUpdated(
						deviceId,
						getUnityHostLockInfo.value.info
					)
				)
			}

			if (getUnityHostLockInfo is Err) {
				logger.w(getUnityHostLockInfo.error, "Unable to get unity host lock info")
			}
		} else {
			logger.i("No Need to Register the Module it a Standalone Lock for lockID ${deviceId.id}")
		}
	}
}
