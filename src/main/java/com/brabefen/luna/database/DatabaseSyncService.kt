/*
 * Runs a background database sync. It fetches the user's bridges, current user, houses and, for
 * each house, its locks, window actuator systems, alarm hubs and doorbells, plus keypads and door
 * position sensors, from the API. It writes them into the local DBFlow database and deletes rows
 * for devices the user no longer has. Callers use the static performSync or performHouseSync,
 * which start this IntentService at once while the process is in the foreground and otherwise on
 * the next resume. A shared AtomicBoolean stops a second run from being dispatched, and a
 * PublishSubject tells every waiting caller when a run ends. onHandleIntent reads a table bitmask
 * or a house ID from the intent and calls the sync steps in a fixed order, retrying most requests
 * a few times and logging failures instead of throwing them.
 */
package com.brabefen.luna.database

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import androidx.annotation.IntDef
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.brabefen.luna.Injector
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.analytics.FireAnalytics
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.crashlytics.CrashlyticsHelper
import com.brabefen.luna.database.sync.UserDevices
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensor
import com.brabefen.luna.doorpositionsensors.repository.DoorPositionSensorRepository
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.intermediary.DoorPositionSensorData
import com.brabefen.luna.model.intermediary.DoorPositionSensorData_Table
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.model.intermediary.DoorbellData_Table
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.KeypadData
import com.brabefen.luna.model.intermediary.KeypadData_Table
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.LockData_Table
import com.brabefen.luna.model.intermediary.UserData
import com.brabefen.luna.model.intermediary.UserData_Table
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.performance.PerformanceHelper
import com.brabefen.luna.performance.TraceHelper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel.GuestListRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.libextensions.LunaBus
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.google.gson.JsonObject
import com.raizlabs.android.dbflow.config.DatabaseDefinition
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.structure.database.transaction.FastStoreModelTransaction
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt fills the lateinit repositories when onCreate calls super.onCreate, so they are ready
 * before onHandleIntent runs. IntentService handles one intent at a time on its single worker
 * thread and stops itself once no started intents are left.
 */
@AndroidEntryPoint
class DatabaseSyncService : IntentService(DatabaseSyncService::class.java.simpleName) {
    /**
     * Per-instance counters that feed only the stats line at the end of handleIntentSync. They are
     * never reset, so if one service instance handles several queued intents, the numbers add up
     * across them.
     */
    private var houseCount: Int = 0
    private var requestCount: Int = 0
    private var errorCount: Int = 0
    private var doorbellCount: Int = 0
    private var keypadLockCount: Int = 0
    private var doorPositionSensorLockCount: Int = 0
    private var removedLockCount: Int = 0
    private var removedActuatorCount: Int = 0
    /**
     * Full house objects keyed by house ID, filled by syncHouses only when databaseSyncVersion()
     * is above 1. syncHouse and syncHouses look here before calling getHouseInfo, so a hit skips
     * that request. On a fresh instance it is empty, so with version 1 every house is fetched one
     * by one.
     */
    private var houseCache: Map<String, House> = mapOf()
    /**
     * Prefetched device data, also filled only when databaseSyncVersion() is above 1. syncLocks
     * takes each lock's JSON from its locks map and calls getRawLockInfo only when the map is null
     * or has no entry for that lock.
     */
    private var userDevices: UserDevices = UserDevices()

    /**
     * Shared helper that does the house-level work: clearing houses, deleting a house's devices
     * and device location, syncing alarm hubs, and building houseCache and userDevices.
     */
    val syncUtility = DatabaseSyncUtility.getInstance()

    @Inject
    lateinit var doorbellRepository: DoorbellRepository

    @Inject
    lateinit var houseRepository: HouseRepository

    @Inject
    lateinit var lockCapabilitiesRepository: LockCapabilitiesRepository

    @Inject
    lateinit var lockRepository: LockRepository

    @Inject
    lateinit var keypadCapabilitiesRepository: KeypadCapabilitiesRepository

    @Inject
    lateinit var windowActuatorSystemRepository: WindowActuatorSystemRepository

    @Inject
    lateinit var alarmRepository: AlarmRepositoryImpl

    @Inject
    lateinit var bridgeRepository: BridgeRepository

    @Inject
    lateinit var guestListRepository: GuestListRepository

    @Inject
    lateinit var credentialRepository: CredentialRepository

    @Inject
    lateinit var doorPositionSensorRepository: DoorPositionSensorRepository

    /**
     * Creates the trace that syncHouse starts before its work and stops at the end.
     */
    @Inject
    lateinit var performace: PerformanceHelper

    @Inject
    lateinit var crashlytics: CrashlyticsHelper

    @IntDef(
        flag = true, value = [
            SYNC_TABLES.HOUSE,
            SYNC_TABLES.LOCK,
            SYNC_TABLES.DOORBELL,
            SYNC_TABLES.KEYPAD,
            SYNC_TABLES.BRIDGE,
            SYNC_TABLES.CURRENT_USER,
            SYNC_TABLES.DOOR_POSITION_SENSOR
        ]
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class SYNC_TABLES {
        companion object {
            /**
             * Each constant is a distinct single bit, so a mask can carry any mix, and
             * handleIntentSync tests each one with and. HOUSE is bit 0 and LOCK is bit 2; no
             * constant uses bit 1.
             */
            const val HOUSE = 0x1
            const val LOCK = 0x1 shl 2
            const val DOORBELL = 0x1 shl 3
            const val KEYPAD = 0x1 shl 4
            const val BRIDGE = 0x1 shl 5
            const val CURRENT_USER = 0x1 shl 6
            const val DOOR_POSITION_SENSOR = 0x1 shl 7
        }
    }

    companion object {
        /**
         * Intent extra keys. Which one an intent carries decides whether handleIntentSync runs a
         * single-house sync or the table steps.
         */
        private const val TABLES_KEY: String = "com.brabefen.luna.database.sync.tables"
        private const val HOUSE_EXTRAS_KEY: String = "com.brabefen.house_extras_key"
        /**
         * Default mask when an intent has no table extra, so such an intent syncs only the current
         * user.
         */
        private const val CURRENT_USER: Int = SYNC_TABLES.CURRENT_USER
        /**
         * HOUSE, LOCK and DOORBELL share one step: any of these bits makes handleIntentSync run
         * syncHouses, which covers all three. The value is 0x1 or 0x4 or 0x8 = 0xD.
         */
        private const val CORE_TABLES: Int =
            SYNC_TABLES.HOUSE or SYNC_TABLES.LOCK or SYNC_TABLES.DOORBELL
        /**
         * Every bit above: 1 + 4 + 8 + 16 + 32 + 64 + 128 = 253 (0xFD), so all five steps of
         * handleIntentSync run.
         */
        private const val ALL_TABLES: Int = SYNC_TABLES.HOUSE or
                SYNC_TABLES.LOCK or
                SYNC_TABLES.DOORBELL or
                SYNC_TABLES.KEYPAD or
                SYNC_TABLES.BRIDGE or
                SYNC_TABLES.CURRENT_USER or
                SYNC_TABLES.DOOR_POSITION_SENSOR
        private val logger: Logger = LoggerFactory.getLogger(DatabaseSyncService::class.java)
        /**
         * Intent of the run being handled. handleIntentSync sets it and interruptSync reads it to
         * stop the service. It lives in the companion so it can be reached without a service
         * instance, and it is not cleared when a run ends.
         */
        private var currentIntent: Intent? = null

        /**
         * Work is delayed until the app is in the foreground.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Lifecycle of the whole app process, not of any single activity. dispatchWork checks it
         * to choose between starting the service now and waiting for the next resume.
         */
        private val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        /**
         * At most one pending observer exists. enqueueWork reuses it, so while the app stays in
         * the background only the first queued context and intent are kept, and later dispatches
         * add nothing. It is set back to null when it fires.
         */
        private var lifecycleObserver: DefaultLifecycleObserver? = null

        /**
         * Posts DatabaseSyncBeginMessage and DatabaseSyncEndMessage around each handled intent.
         */
        private val bus = LunaBus.getInstance()
        /**
         * Set only by the compareAndSet in onHandleIntent. It is cleared at the end of
         * handleIntentSync, by interruptSync and by onDestroy. performSync and performHouseSync
         * only read it, to skip dispatching while a run is active.
         */
        private val running = AtomicBoolean(false)
        /**
         * Subject with no replay: a subscriber gets the next value emitted after it subscribes.
         * That value is true when a run ends, or false when onHandleIntent finds a run already
         * active. A Single subscribed only after a run has ended waits for the following run.
         */
        private val syncResults = PublishSubject.create<Boolean>()

        /**
         * Return true if interrupted
         */
        @JvmStatic
        fun interruptSync(context: Context): Boolean {
            // Clearing the flag lets the next performSync or performHouseSync dispatch at once.
            // stopService destroys the service, which runs onDestroy. The return value only tells
            // whether any intent has been recorded, not whether a run is active now.
            logger.debug("[DBSyncV1] Received an interrupt signal. Stopping the Sync")
            running.set(false)
            currentIntent?.let {
                context.stopService(currentIntent)
                return true
            }
            return false
        }

        /**
         * Perform a database sync of the specified tables. If a sync is already
         * in progress, no new sync is started; the caller just awaits the result.
         *
         * @param context - The context that is requesting a database sync to happen
         * @param tables - The bitmask that contains a manifest of tables that
         * needs to be synced
         * @return a Single that emits when the sync is complete
         */
        @Deprecated("This is V1 version of database sync, avoid using it")
        @JvmOverloads
        @JvmStatic
        fun performSync(context: Context, @SYNC_TABLES tables: Int = coreTables()): Single<Boolean> {
            // The Single returned is first(true) on the subject whether or not work was
            // dispatched, so a caller that joins a running sync gets that run's result. Nothing
            // waits until the Single is subscribed. With the default coreTables() mask, only
            // syncHouses runs.
            logger.debug("[DBSyncV1] {} asked to perform a database sync", context)
            if (running.get()) {
                logger.debug(
                    "[DBSyncV1] There was already a sync happening, but the notification " +
                            "will be sent once complete."
                )
            } else {
                dispatchWork(context, getIntent(context, tables))
            }
            return syncResults.first(true)
        }

        /**
         * Intent carrying only the table mask; it has no house extra, so handleIntentSync takes
         * the table branch.
         */
        fun getIntent(callingContext: Context, @SYNC_TABLES tables: Int): Intent {
            val intent = Intent(callingContext, DatabaseSyncService::class.java)
            intent.putExtra(TABLES_KEY, tables)
            return intent
        }

        /**
         * House only sync
         */
        @Deprecated("This is V1 version of database sync, avoid using it")
        @JvmStatic
        fun performHouseSync(context: Context, houseId: String?): Single<Boolean> {
            // Same as the three-argument version, but never interrupts a running sync.
            return performHouseSync(context, houseId, false)
        }

        /**
         * House only sync
         */
        @Deprecated("This is V1 version of database sync, avoid using it")
        @JvmStatic
        fun performHouseSync(
            context: Context,
            houseId: String?,
            interruptCurrent: Boolean = false
        ): Single<Boolean> {
            // A null or empty ID dispatches nothing. The returned Single then succeeds only when
            // some other caller's run ends.
            if (houseId.isNullOrEmpty()) {
                logger.debug("[DBSyncV1] House Id is null for a house sync. Sad")
                return syncResults.first(true)
            }
            logger.debug("[DBSyncV1] {} asked to sync data for house {}", context, houseId)
            // With interruptCurrent set, the running flag is cleared first, so the check below
            // dispatches the house intent. IntentService queues it behind any intent still being
            // handled.
            if (interruptCurrent) {
                interruptSync(context)
            }
            if (running.get()) {
                logger.debug(
                    "[DBSyncV1] There was already a sync happening, but the notification " +
                            "will be sent once complete."
                )
            } else {
                dispatchWork(context, getIntent(context, houseId))
            }
            return syncResults.first(true)
        }

        @Deprecated("This is V1 version of database sync, avoid using it")
        @JvmStatic
        fun performHouseSync(houseId: String): Single<Boolean> {
            // Uses the application object as the context, for callers that have none.
            return performHouseSync(Luna.getApp(), houseId, false)
        }

        /**
         * Intent carrying only a house ID. handleIntentSync checks this extra first, so a house
         * intent never runs the table steps and never updates lastDatabaseSyncTime.
         */
        fun getIntent(callingContext: Context, houseId: String?): Intent {
            val intent = Intent(callingContext, DatabaseSyncService::class.java)
            intent.putExtra(HOUSE_EXTRAS_KEY, houseId)
            return intent
        }

        /**
         * Starts the service, recording any failure instead of crashing.
         *
         * @param context - Context that this job was passed in from
         * @param work - The intent containing what the start conditions were.
         */
        private fun startServiceSafely(context: Context, work: Intent) {
            // startService throws an IllegalStateException when the app may not start a background
            // service, as on Android 8 and later while in the background. Catching
            // RuntimeException turns that into a recorded exception. In that case no run starts,
            // so the Singles waiting on syncResults get nothing from this dispatch.
            try {
                context.startService(work)
            } catch (r: RuntimeException) {
                // record this, but swallow the exception
                Injector.getAppEntryPoint().crashlyticsHelper().recordException(r)
            }
        }

        private fun dispatchWork(context: Context, work: Intent) {
            // RESUMED means an activity of the process is in the foreground, where starting the
            // service is allowed. In any other state the start is handed to the main thread to
            // wait for the next resume.
            when {
                processLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) -> {
                    startServiceSafely(context, work)
                }
                else -> {
                    // Posting moves enqueueWork onto the main thread, where lifecycle observers
                    // must be added and the only place lifecycleObserver is read or written.
                    mainHandler.post { enqueueWork(context, work) }
                }
            }
        }

        private fun enqueueWork(context: Context, intent: Intent) {
            // If the process has resumed by the time addObserver runs, the lifecycle replays the
            // events up to its current state. onResume then fires at once and the service starts
            // immediately.
            lifecycleObserver = lifecycleObserver ?: object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    // Removing the observer and nulling the field first makes it one-shot, so a
                    // later background dispatch builds a new observer with its own context and
                    // intent.
                    processLifecycle.removeObserver(this)
                    lifecycleObserver = null
                    startServiceSafely(context, intent)
                }
            }
            // Adding an observer that is already registered has no effect, which is why repeated
            // dispatches while waiting keep only the first intent.
            processLifecycle.addObserver(lifecycleObserver!!)
        }

        /**
         * Mask with every table bit set; pass it to performSync to run all five steps.
         */
        @JvmStatic
        fun allTables(): Int = ALL_TABLES

        fun coreTables(): Int = CORE_TABLES

        /**
         * Blocks the calling thread until the DBFlow transaction finishes. The transaction's
         * success and error callbacks complete or fail the Completable, and blockingAwait rethrows
         * the error, wrapping checked exceptions in a RuntimeException. A failed save therefore
         * lands in the caller's catch blocks and counts as a failed attempt.
         */
        @JvmStatic
        fun executeSync(database: DatabaseDefinition, transaction: ITransaction) {
            return Completable.create { emitter ->
                run {
                    DatabaseSyncService.runTransaction(database, transaction, emitter)
                }
            }.blockingAwait()
        }

        private fun runTransaction(
            definition: DatabaseDefinition, transaction: ITransaction,
            emitter: CompletableEmitter
        ) {
            // execute() hands the transaction to DBFlow's transaction queue, and the emitter
            // receives exactly one of the two callbacks.
            definition.beginTransactionAsync(transaction)
                .success { transaction -> onTransactionSuccess(emitter, transaction) }
                .error { transaction, error -> onTransactionError(emitter, transaction, error) }
                .execute()
        }

        private fun onTransactionSuccess(emitter: CompletableEmitter, transaction: Transaction) {
            emitter.onComplete()
        }

        private fun onTransactionError(
            emitter: CompletableEmitter, transaction: Transaction,
            throwable: Throwable
        ) {
            emitter.onError(throwable)
        }
    }

    /**
     * super.onCreate runs first, so Hilt injection and IntentService's worker thread are set up
     * before the app initialisation call.
     */
    override fun onCreate() {
        super.onCreate()
        Luna.getApp().initToLevel(1)
    }

    /**
     * Clears the flag so that later callers are not blocked by a run the destroyed service can no
     * longer finish.
     */
    override fun onDestroy() {
        //to interrupt Sync
        running.set(false)

        // Not guaranteed to always be called but still worth calling.
        super.onDestroy()
    }

    /**
     * Runs on IntentService's worker thread. compareAndSet claims the run atomically; if the flag
     * is already set, this intent is dropped and false is emitted to waiting callers. runBlocking
     * lets the suspend sync functions run while this thread stays blocked, because IntentService
     * treats the intent as done once onHandleIntent returns.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (running.compareAndSet(false, true)) {
            runBlocking {
                this@DatabaseSyncService.handleIntentSync(intent)
            }
        } else {
            logger.error("[DBSyncV1] DatabaseSyncService is still running! This is bad. You may need to interrupt it!")
            syncResults.onNext(false)
        }
    }

    private suspend fun DatabaseSyncService.handleIntentSync(intent: Intent?) {
        if (intent == null) {
            logger.error("[DBSyncV1] Database Sync unexpectedly closed!")
            return
        }
        currentIntent = intent
        bus.post(DatabaseSyncBeginMessage())
        logger.debug("[DBSyncV1] Database Sync Beginning load of service")
        // A house ID takes priority over any table mask. A house extra that is present but null
        // becomes an empty ID through orEmpty.
        when {
            intent.hasExtra(HOUSE_EXTRAS_KEY) -> syncHouse(
                intent.getStringExtra(HOUSE_EXTRAS_KEY).orEmpty(), null
            )

            else -> {
                // Example: coreTables() gives 0xD. 0xD and BRIDGE (0x20) is 0, 0xD and
                // CURRENT_USER (0x40) is 0, and 0xD and CORE_TABLES is nonzero, while KEYPAD and
                // DOOR_POSITION_SENSOR also give 0. So only syncHouses runs. A mask of LOCK alone
                // (0x4) also runs the full syncHouses.
                val tables = intent.getIntExtra(TABLES_KEY, CURRENT_USER)
                logger.debug("Performing a database sync with tables: {}", tables)
                // Order matters. syncKeypads and syncDoorPositionSensors read LockData rows, which
                // syncHouses updates through syncLocks. They also compare lock owners with
                // User.currentUser(), which syncCurrentUser sets. syncHouses itself keeps the
                // current user's ID among the user rows it does not delete.
                if ((tables and SYNC_TABLES.BRIDGE) != 0) syncBridge()
                if ((tables and SYNC_TABLES.CURRENT_USER) != 0) syncCurrentUser()
                if ((tables and CORE_TABLES) != 0) syncHouses()
                if ((tables and SYNC_TABLES.KEYPAD) != 0) syncKeypads()
                if ((tables and SYNC_TABLES.DOOR_POSITION_SENSOR) != 0) syncDoorPositionSensors()
                // Recorded once the steps return, whether or not their requests succeeded, since
                // the steps log failures instead of throwing them.
                LunaConfig.getConfig().lastDatabaseSyncTime = Date()
            }
        }
        // Runs for both house intents and table intents, after all writes of the run have been
        // issued.
        DataMonitor.getInstance().reloadAllData()
        logger.debug("[DBSyncV1] Sync Ending")
        logger.debug(
            "[DBSyncV1] Sync stats: Houses: $houseCount, " +
                    "DoorPositionSensors: $doorPositionSensorLockCount, Lock Info Requests: $requestCount, KeypadNumber: $keypadLockCount, Errors: $errorCount," +
                    "Doorbells: $doorbellCount, Removed Locks: $removedLockCount, Removed Actuators: $removedActuatorCount"
        )
        // The end message and the true result go out for every run that reaches this point,
        // including runs where individual devices failed to sync.
        bus.post(DatabaseSyncEndMessage())
        syncResults.onNext(true)
        running.set(false)
    }

    /**
     * Makes up to four attempts (0..3), and the loop stops after the first Success. A Failure
     * result or an exception leads to another attempt. After four failures a warning is logged and
     * the sync goes on to the next step.
     */
    private fun syncBridge() {
        var fetchSuccess = false
        for (attempt in 0..3) {
            if (fetchSuccess) {
                break
            }
            try {
                requestCount++
                val updateAllAsync = bridgeRepository.updateAllAsync().blockingGet()
                when {
                    updateAllAsync is AuResult.Success -> {
                        logger.info("[DBSyncV1] updated success:$updateAllAsync")
                        fetchSuccess = true
                    }
                    updateAllAsync is AuResult.Failure -> {
                        val error = updateAllAsync.error
                        crashlytics.recordException(error)
                        logger.error("[DBSyncV1] Failed to fetch bridge data. Error: $error")
                    }
                    else -> logger.error("[DBSyncV1] Failed to fetch bridge data. Unknown exception")
                }
            } catch (sqle: SQLiteException) {
                crashlytics.recordException(sqle)
                logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
            } catch (e: Exception) {
                errorCount++
                crashlytics.recordException(e)
                logger.error("[DBSyncV1] Failed to fetch bridge data. Error: $e")
            }
        }
        if (!fetchSuccess) {
            logger.warn("[DBSyncV1] Failed to fetch data for user")
        }
    }

    /**
     * Makes up to five attempts (0..4). A returned user is written to the database before it is
     * set as the current user. An exception from the request is counted and recorded, and the loop
     * tries again.
     */
    private fun syncCurrentUser() {
        var fetchSuccess = false
        // one more attempt is still made after the failure has been logged
        for (attempt in 0..4) {
            if (fetchSuccess) {
                break
            }
            if (attempt > 3) {
                logger.error("[DBSyncV1] Failed to fetch data about the current user")
            }
            try {
                requestCount++
                val newUser: User? = BrabeFenAPIClient.getCurrentUserInfo().blockingGet()?.apply {
                    fetchSuccess = true
                    writeToDB()
                }
                User.setCurrentUser(newUser)
                fetchSuccess = true
            } catch (e: Exception) {
                errorCount++
                logger.warn("[DBSyncV1] Failed to fetch current user information!", e)
                crashlytics.recordException(e)
            }
        }
    }

    /**
     * For a house-only intent it is called with a null house and fetches the house itself; from
     * syncHouses it gets the full house and skips the fetch. It then saves the house's users,
     * locks, window actuator systems, alarm hubs and doorbells, in that order, inside a
     * performance trace.
     */
    private suspend fun syncHouse(houseId: String, house: House?) {
        val syncTrace: TraceHelper = performace.newTrace("syncHouse")
        // run is inline, so each return inside this block leaves syncHouse itself.
        syncTrace.run {
            start()
            logger.debug("[DBSyncV1] Synchronizing data for house {}", houseId)
            var updatedHouse = house
            // no house was given, so fetch it
            if (house == null) {
                var requestSuccess = false
                // Makes up to four attempts. A cached house counts as a hit, while a null result
                // is not a success and is tried again. exception is reset on each attempt, so only
                // the current attempt's failure is logged and recorded.
                for (attempt in 0..3) {
                    var exception: Exception? = null
                    if (requestSuccess) break
                    try {
                        requestCount++

                        //if there is a cached houseV2Object use that instead
                        updatedHouse = houseCache[houseId] ?: (BrabeFenAPIClient.getHouseInfo(houseId).blockingGet())
                        if (updatedHouse != null) {
                            houseRepository.writeToDBAsync(updatedHouse!!)
                            requestSuccess = true
                        }
                    } catch (e: Exception) {
                        exception = e
                    }
                    if (exception != null) {
                        logger.warn(
                            "Failed to get updated house info for " + houseId + ", Error:" + exception.localizedMessage
                        )
                        crashlytics.log(houseId)
                        crashlytics.recordException(exception)
                    }
                }
                if (!requestSuccess) {
                    logger.error("[DBSyncV1] Reached max attempts to synchronize house $houseId")
                    return
                }
            }
            if (updatedHouse == null) {
                logger.error("[DBSyncV1] house is null during house sync")
                return
            }

            val modelDatabase: DatabaseDefinition =
                FlowManager.getDatabase(ModelDatabase::class.java)

            // Each user of the house is matched with its stored row by bestIdentifier. For a
            // stored user, updateIdentityInfo applies the fetched user to the stored one and the
            // stored object is saved; a user not yet stored is saved as fetched. All rows go into
            // one transaction, which executeSync waits for.
            val allUsers = updatedHouse.allUsers
            val userData = mutableListOf<UserData>()

            for (user: User in allUsers.values) {
                val dbUser = User.getFromDB(user.bestIdentifier)

                val udata = if (dbUser != null) {
                    dbUser.updateIdentityInfo(user)
                    UserData(dbUser)
                } else {
                    UserData(user)
                }

                userData.add(udata)
            }

            val userSaveTransaction =
                FastStoreModelTransaction.saveBuilder(
                    FlowManager.getModelAdapter(UserData::class.java)
                )
                    .addAll(userData)
                    .build()

            executeSync(modelDatabase, userSaveTransaction)
            userData.clear()

            syncLocks(updatedHouse, houseId, modelDatabase)
            syncWindowActuators(houseId, updatedHouse, modelDatabase)
            syncUtility.syncAlarmHubs(updatedHouse)

            //do cleanup
            val currentHouseDoorbells = updatedHouse.houseDoorbells()
            val currentHouseDoorbellIDs =
                currentHouseDoorbells.mapNotNull { it.ID }
            val obsoleteDoorbells: MutableSet<Doorbell> = HashSet(
                SQLite.select()
                    .from(DoorbellData::class.java)
                    .where(DoorbellData_Table.houseID.eq(updatedHouse!!.houseID))
                    .and(DoorbellData_Table.doorbellID.notIn(currentHouseDoorbellIDs))
                    .queryList().map(::Doorbell)
            )
            obsoleteDoorbells.removeAll(currentHouseDoorbells)

            // Removes stored doorbell rows of this house whose IDs are not in the current list.
            // Example: stored A and B while the house now lists B and C; A is deleted, B is kept
            // and refreshed below, and C is written when fetched. Doorbells with a null ID are
            // dropped from the list by mapNotNull.
            Delete().from(DoorbellData::class.java)
                .where(DoorbellData_Table.doorbellID.notIn(currentHouseDoorbellIDs))
                .and(DoorbellData_Table.houseID.eq(houseId))
                .executeUpdateDelete()

            logger.debug("[DBSyncV1] cleaned up doorbells")

            // Counts every doorbell of the house, including those whose fetch fails below.
            doorbellCount += currentHouseDoorbells.size
            // Makes up to four attempts per doorbell. Each attempt fetches the full doorbell,
            // writes it, then saves its users in one waited transaction. Only after that
            // transaction does the doorbell count as synced, so a failed user save also fetches
            // the doorbell again.
            for (doorbell in currentHouseDoorbells) {
                var succeeded = false
                for (attempt in 0..3) {
                    if (succeeded) break
                    try {
                        requestCount++
                        val batchDoorbell: Doorbell =
                            BrabeFenAPIClient.getDoorbell(doorbell.ID).blockingGet()

                        doorbellRepository.writeToDBAsync(batchDoorbell)

                        val userList: MutableList<UserData> =
                            mutableListOf()
                        val users = batchDoorbell.getAllUsers()
                        for (user in users) {
                            val dbUser: User? = User.getFromDB(user.bestIdentifier)
                            if (dbUser == null) {
                                logger.debug(
                                    "[DBSyncV1] Saving user {} to the database",
                                    BrabeFenUtils.idLogHash(user.userID)
                                )
                                userList.add(UserData(user))
                            } else {
                                // For a user already stored, only a missing phone number or email
                                // is filled from the doorbell's copy; values already in the
                                // database are kept. Example: the stored email is set and the
                                // phone is null, and the fetched user has both, so only the phone
                                // is copied.
                                if (dbUser.phoneNumber == null) {
                                    dbUser.phoneNumber = user.phoneNumber
                                }
                                if (dbUser.email == null) {
                                    dbUser.email = user.email
                                }
                                userList.add(UserData(dbUser))
                            }
                        }

                        logger.debug("[DBSyncV1] Updating all doorbell users")
                        val transaction =
                            FastStoreModelTransaction.saveBuilder(
                                FlowManager.getModelAdapter(
                                    UserData::class.java
                                )
                            )
                                .addAll(userList)
                                .build()
                        executeSync(modelDatabase, transaction)
                        userList.clear()
                        logger.debug("[DBSyncV1] Finished updating all doorbell users")
                        succeeded = true
                    } catch (sqle: SQLiteException) {
                        crashlytics.recordException(sqle)
                        logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                    } catch (e: Exception) {
                        errorCount++
                        doorbell.ID?.let { crashlytics.log(it) }
                        crashlytics.recordException(e)
                        logger.warn(
                            "[DBSyncV1] Failed to update info for doorbell ${
                                BrabeFenUtils.idLogHash(
                                    doorbell.ID
                                )
                            }", e
                        )
                    }

                }
                if (!succeeded) {
                    logger.error("[DBSyncV1] Reached max attempts to synchronize doorbell ${BrabeFenUtils.idLogHash(doorbell.ID)}")
                }
            }

            stop()
        }
    }

    @SuppressLint("CheckResult")
    private suspend fun syncHouses() {
        // Fetches the house list with up to four attempts. It then clears houses through
        // syncUtility, prunes user rows, optionally prefetches houses and device data, and finally
        // saves every house and syncs or clears its devices. If the list cannot be fetched, the
        // step ends before anything is deleted.
        var fetchSuccess = false
        var houses = mutableListOf<House>()
        for (attempt in 0..3) {
            if (fetchSuccess) break
            try {
                requestCount++
                houses =
                    BrabeFenAPIClient.getUserHouses().blockingGet()!!.toMutableList()
                this.houseCount = houses.size
                logger.debug("[DBSyncV1] The user has ${houses.size} houses, fetching their info next.")
                fetchSuccess = true
            } catch (e: Exception) {
                errorCount++
                logger.warn("Failed to make API Call to fetch house list. Error: " + e.localizedMessage)
                crashlytics.recordException(e)
            }
        }

        if (!fetchSuccess) {
            logger.error("[DBSyncV1] Failed to fetch the list of houses that belong to this user. Exiting.")
            return
        }

        // clearHouses receives the fresh list before the empty check, so it runs even when the
        // user has no houses.
        syncUtility.clearHouses(houses)

        if (houses.isEmpty()) {
            logger.error("[DBSyncV1] User don't have house to sync")
            return
        }
        // houseIds holds the values matched against UserData's userID column: the current user's
        // ID plus the keys of every house's allUsers map. User rows whose ID is not in it are
        // deleted, and adding the current user keeps its own row.
        val houseIds = HashSet<String>()
        houseIds.add(User.currentUser().userID)
        for (house in houses) {
            houseIds.addAll(house.allUsers.keys)
        }
        Delete.table(UserData::class.java, UserData_Table.userID.notIn(houseIds))
        // Houses and device data are prefetched in bulk only when the sync version is above 1.
        // Otherwise houseCache and userDevices keep what they already hold, empty on a fresh
        // instance, and each house and lock is fetched on its own.
        if (AppFeaturesModel.databaseSyncVersion() > 1) {
            houseCache =
                syncUtility.collectHouses(houses.map { it.houseID }.toMutableList())
            userDevices = syncUtility.collectUserDeviceData()
        }

        //we have a list of houses now. Time to fetch each one.
        for (partialHouse in houses) {
            val houseId = partialHouse.houseID
            var requestSuccess = false
            // Makes up to four attempts per house; one house that fails does not stop the others.
            for (attempt in 0..3) {
                if (requestSuccess) {
                    break
                }
                try {
                    requestCount++

                    //if there is a cached houseV2Object use that instead
                    val fullHouse = houseCache[houseId] ?: BrabeFenAPIClient.getHouseInfo(houseId)
                        .blockingGet() as House?
                    // only a failed fetch is retried
                    requestSuccess = true
                    HouseData(fullHouse!!).save()
                    // A house with any doorbell, lock, window actuator system or alarm gets the
                    // full syncHouse, using the object already in hand. For any other house, the
                    // stored copy decides which kinds of device rows to delete, and its device
                    // location is removed too.
                    if (fullHouse.hasDoorbells() || fullHouse.hasLocks() || fullHouse.hasWaSystems() || fullHouse.hasAlarms()) {
                        logger.info("Saving house ${BrabeFenUtils.idLogHash(fullHouse.houseID)} to the database.")
                        // Sync Locks, Keypads and Doorbells
                        syncHouse(fullHouse.houseID, fullHouse)
                    } else { //clear out the devices stored for this house
                        // houseFromDB returns null for a house that was never stored, and then
                        // nothing is cleared.
                        houseRepository.houseFromDB(fullHouse.houseID)?.run {
                            if (hasLocks()) {
                                syncUtility.deleteAllLocksFromHouse(fullHouse.houseID)
                            }
                            if (hasWaSystems()) {
                                syncUtility.deleteAllWaSystemsFromHouse(fullHouse.houseID)
                            }
                            if (hasDoorbells()) {
                                syncUtility.deleteAllDoorbellsFromHouse(fullHouse.houseID)
                            }
                            if (hasAlarms()) {
                                syncUtility.deleteAllAlarmsFromHouse(houseID)
                            }
                            syncUtility.deleteDeviceLocationFromHouse(houseID)
                        }
                    }
                    //update the current user
                    User.currentUser().invalidate()
                    requestSuccess = true
                } catch (sqle: SQLiteException) {
                    crashlytics.recordException(sqle)
                    logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                } catch (e: Exception) {
                    errorCount++
                    crashlytics.log(houseId)
                    crashlytics.recordException(e)
                    logger.warn("Failed to make API Call to populate data for house " + BrabeFenUtils.idLogHash(
                        houseId
                    ) + ". Error: " + e.localizedMessage)
                }
            }
            if (!requestSuccess) {
                logger.error("Error fetching data for " + BrabeFenUtils.idLogHash(houseId))
            }
        }
    }

    /**
     * remove localdata if the shared user lost keypad.
     */
    private fun syncKeypads() {
        // Works only from local LockData rows that have a keypad ID. Keypad rows not linked to any
        // such lock are deleted, then a keypad is fetched for each lock the current user owns.
        // Locks the current user does not own count as done without a fetch, and their stored
        // keypad rows are kept.
        val locks =
            SQLite.select().from(LockData::class.java).where(LockData_Table.keypadID.isNotNull)
                .queryList()
        logger.debug("[DBSyncV1] There are " + locks.size + " keypads whose information is needed")
        keypadLockCount = locks.size
        //remove local data if the current user lost keypad
        val currentUser = User.currentUser()
        // A null current user ends the step before anything is deleted.
        if (currentUser == null) {
            logger.info("[DBSyncV1] User shouldn't be null, it might be that we logout while Sync in progress")
            return
        }
        val lockIds: MutableList<String> = ArrayList()
        for (lockData in locks) {
            lockIds.add(lockData.getKeypadID())
        }
        // Example: keypads K1 and K2 are stored, but stored locks reference only K2, so K1's row
        // is deleted.
        Delete.table(KeypadData::class.java, KeypadData_Table.keypadID.notIn(lockIds))
        logger.debug("[DBSyncV1] Delete all keypad data from local database")
        val currentUserId: String = currentUser.getUserID()
        for (lock in locks) {
            var requestSuccess = false
            for (attempt in 0..3) {
                if (requestSuccess) {
                    break
                }
                try {
                    requestCount++
                    if (lock.getOwnerIDs().contains(currentUserId)) {//the prerequisite is current user has the keypad
                        val keypad: Keypad =
                            BrabeFenAPIClient.getKeypadInfo(Keypad(lock.getKeypadID()))
                                .blockingGet()
                        // once fetched, the keypad is not fetched again
                        requestSuccess = true
                        KeypadData(keypad).save()
                        logger.debug(
                            "[DBSyncV1] Saved keypad {} to the database",
                            BrabeFenUtils.idLogHash(keypad.getID())
                        )
                        // The capability result is only logged; a Failure does not cause another
                        // attempt.
                        val result = keypadCapabilitiesRepository.getKeypadCapabilitiesAndUpdateRx(
                            keypad.getSerial()
                        ).blockingGet()
                        when {
                            result is AuResult.Success -> {
                                logger.debug(
                                    "[DBSyncV1] Update keypad {} capability success",
                                    BrabeFenUtils.idLogHash(keypad.getSerial())
                                )
                            }
                            result is AuResult.Failure -> {
                                logger.error(
                                    "[DBSyncV1] Update keypad " +
                                            BrabeFenUtils.idLogHash(keypad.getSerial()) +
                                            " capability fail " + result.error
                                )
                            }
                        }
                    }
                    requestSuccess = true
                } catch (sqle: SQLiteException) {
                    crashlytics.recordException(sqle)
                    logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                } catch (e: Exception) {
                    errorCount++
                    crashlytics.log(lock.getKeypadID())
                    crashlytics.recordException(e)
                    logger.error("[DBSyncV1] Failed to fetch keypad lockData for keypad ${lock.getKeypadID()}. Error:${e.localizedMessage}")
                }
            }
            if (!requestSuccess) {
                logger.warn("[DBSyncV1] Failed to fetch lockData for keypad ${lock.getKeypadID()}")
            }
        }
    }

    /**
     * Fetches the user's locks and puts the corresponding MAC address on each of the given lock records.
     *
     * @param houseLocks - the lock records to update
     */
    private fun syncLockMacAddresses(houseLocks: List<LockData>) {
        logger.debug("[DBSyncV1] Fetching the MAC addresses for ${houseLocks.size} locks.")
        var locks: MutableList<Lock >

        var requestSuccess = false
        // up to five attempts
        for (attempt in 0..4) {
            if (requestSuccess) break
            try {
                requestCount++
                locks = (BrabeFenAPIClient.getUserLocks().blockingGet()) as MutableList<Lock>

                //index the fetched locks by their ID
                val lockMap: MutableMap<String, Lock> = HashMap(locks.size)
                for (lock in locks) {
                    lockMap[lock.getID()] = lock
                }

                for (houseLock in houseLocks) {
                    val l = lockMap[houseLock.getLockID()]
                    if (l != null && l.macAddress != null) {
                        houseLock.setMacAddress(l.macAddress)
                    }
                }

                val saveTransaction = FastStoreModelTransaction
                    .saveBuilder(FlowManager.getModelAdapter(LockData::class.java))
                    .addAll(houseLocks)
                    .build()

                val modelDatabase: DatabaseDefinition =
                    FlowManager.getDatabase(ModelDatabase::class.java)

                executeSync(modelDatabase, saveTransaction)

                logger.debug("[DBSyncV1] Saved the MAC address for " + houseLocks.size + " locks")
                requestSuccess = true
            } catch (e: Exception) {
                errorCount++
                crashlytics.recordException(e)
                logger.error("[DBSyncV1] Error fetching user locks.", e)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun syncWindowActuators(
        houseId: String,
        updatedHouse: House,
        modelDatabase: DatabaseDefinition?
    ) {
        // Works in the same two phases as syncLocks, for the house's window actuator systems.
        // Stored systems the house no longer lists are deleted by ID for this house. Then every
        // current system is fetched through the repository, and its users and rules are saved.
        // Obsolete systems are found by set difference, which relies on the system type's equals.
        val currentHouseWindowActuator = updatedHouse.houseWaSystems()

        val houseID = updatedHouse.houseID

        val systemListFromDbByHouseId =
            windowActuatorSystemRepository.getSystemListFromDbByHouseId(houseID)
        val obsoleteActuators =
            HashSet(systemListFromDbByHouseId)
        // Example: S1 and S2 are stored and the house lists S2 and S3. S1 is deleted and counted,
        // and S2 and S3 are synced below.
        obsoleteActuators.removeAll(currentHouseWindowActuator)

        val ids = ArrayList<String>(obsoleteActuators.size)
        removedActuatorCount += obsoleteActuators.size

        for (toRemove in obsoleteActuators) {
            ids.add(toRemove.getID())
        }

        // Blocks until the repository deletion finishes, so the list read below no longer contains
        // those systems.
        windowActuatorSystemRepository.deleteAllSystemDataBySystemIdsAndHouseIdRx(ids, houseId)
            .blockingGet()

        val actuatorsToSync = updatedHouse.houseWaSystems()
        // Read after the deletion. This set is passed to every UserData built for this house's
        // systems.
        val storedSystemList =
            windowActuatorSystemRepository.getSystemListFromDbByHouseId(houseID)

        val storedActuators =
            HashSet(storedSystemList)

        for (actuatorToSync in actuatorsToSync) {
            var succeeded = false
            // Makes up to four attempts per system. Only a Success ends the loop; a Failure is
            // recorded and tried again.
            for (attempt in 0..3) {
                if (succeeded) {
                    break
                }
                try {
                    requestCount++

                    val actuator =
                        windowActuatorSystemRepository.getAllSystemDataFromApiAndUpdateRx(
                            actuatorToSync.systemId
                        )
                            .blockingGet()

                    when (actuator) {
                        is AuResult.Success -> {
                            logger.info("[DBSyncV1] updated success:$actuator")
                            val windowActuatorSystem = actuator.value

                            logger.debug(
                                "[DBSyncV1] Saved window actuator system {} to the database",
                                BrabeFenUtils.idLogHash(windowActuatorSystem.getID())
                            )

                            val systemOwners: Set<User> =
                                windowActuatorSystem.getOwners()
                            val systemGuests: Set<User> =
                                windowActuatorSystem.getInvitedOwnerAndGuests()

                            val windowActuatorSystemUsers: MutableList<UserData> =
                                ArrayList<UserData>(systemOwners.size + systemGuests.size)

                            // Owners and invited owners or guests each become a UserData, and all
                            // of them are saved in one waited transaction.
                            for (owner in systemOwners) {
                                windowActuatorSystemUsers.add(
                                    UserData(
                                        owner, null, storedActuators
                                    )
                                )
                            }
                            for (guest in systemGuests) {
                                windowActuatorSystemUsers.add(
                                    UserData(
                                        guest, null, storedActuators
                                    )
                                )
                            }

                            logger.debug("[DBSyncV1] Updating all window actuator users")
                            val transaction =
                                FastStoreModelTransaction.saveBuilder(
                                    FlowManager.getModelAdapter(
                                        UserData::class.java
                                    )
                                )
                                    .addAll(windowActuatorSystemUsers)
                                    .build()
                            // modelDatabase must not be null here; syncHouse passes the database
                            // it looked up.
                            executeSync(modelDatabase!!, transaction)
                            windowActuatorSystemUsers.clear()
                            logger.debug("[DBSyncV1] Finished updating all window actuator users")

                            logger.debug(
                                "[DBSyncV1] Saving rules to the database for {}",
                                BrabeFenUtils.idLogHash(windowActuatorSystem.getID())
                            )
                            windowActuatorSystemRepository.updateRuleDataToDB(windowActuatorSystem)
                            logger.debug("[DBSyncV1] Finished updating all window actuator system rules")
                            //give the current user its rules from this system
                            for (user in windowActuatorSystem.allUsers) {
                                if (user.isCurrentUser) {
                                    val currentUser: User = User.currentUser()
                                    currentUser.addRules(user.rules)
                                    currentUser.writeToDB()
                                    break
                                }
                            }
                            logger.debug(
                                "[DBSyncV1] update window actuator: ${BrabeFenUtils.idLogHash(actuatorToSync.getID())} success"
                            )
                            succeeded = true
                        }
                        is AuResult.Failure -> {
                            val error = actuator.error
                            crashlytics.recordException(error)
                            logger.error("[DBSyncV1] Failed to fetch window actuator system data. Error: $error")
                        }
                        else -> logger.error("[DBSyncV1] Failed to fetch window actuator system data. Unknown exception")
                    }
                    requestCount++
                } catch (sqle: SQLiteException) {
                    logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                    crashlytics.recordException(sqle)
                } catch (e: Exception) {
                    errorCount++
                    crashlytics.log(actuatorToSync.getID())
                    crashlytics.recordException(e)
                    logger.warn(
                        "[DBSyncV1] Failed to update info for ${
                            BrabeFenUtils.idLogHash(
                                actuatorToSync.getID()
                            )
                        }. Error ${e.localizedMessage}", e
                    )
                }

            }
            if (!succeeded) {
                logger.error("[DBSyncV1] Reached max attempts to synchronize window actuator ${BrabeFenUtils.idLogHash(actuatorToSync.getID())}")
            }

        }

    }

    private suspend fun syncLocks(
        updatedHouse: House,
        houseId: String,
        modelDatabase: DatabaseDefinition?
    ) {

        // First removes the locks stored for this house that the house no longer lists: any
        // auto-unlock location for such a lock is deleted, then its capabilities, then its
        // LockData row for this house only. Then every listed lock is refreshed from its JSON, and
        // its capabilities, users, rules, keypad, door position sensor and credential-only users
        // are saved. Each lock gets up to four attempts.
        val houseLocks: List<Lock> =
            updatedHouse.houseLocks()

        val allDbLocks = lockRepository.locksFromDBofHouse(updatedHouse)
        val obsoleteLocks = HashSet(allDbLocks)
        // Set difference relies on Lock's equals, so a lock in the house list is never treated as
        // obsolete, even when its stored data differs.
        obsoleteLocks.removeAll(houseLocks)

        val ids = ArrayList<String>(obsoleteLocks.size)
        // Only locations with auto-unlock enabled are loaded. Their lock IDs are used both for
        // removed locks and for the guest check below.
        val autoLocations: MutableList<DeviceLocation> =
            DeviceLocation.getAllAutoUnlockEnabled()

        val autoUnlockLockIds = autoLocations
            .asSequence()
            .map { it.lockId }
            .toList()

        removedLockCount += obsoleteLocks.size
        for (toRemove in obsoleteLocks) {
            // A lock the user no longer has loses its auto-unlock location, whether the user was
            // an owner or a guest.
            if (autoUnlockLockIds.contains(toRemove.ID)) {
                val lockAutoUnlock =
                    autoLocations.firstOrNull { deviceLocation: DeviceLocation ->
                        deviceLocation.lockId == toRemove.ID
                    }
                lockAutoUnlock?.run {
                    logger.debug("current user doesn't have the access for this lock, so delete the auto unlock info")
                    delete()
                }
            }

            lockRepository.deleteCapabilities(toRemove)

            ids.add(toRemove.ID)
        }
        //delete the removed locks of this house
        SQLite.delete(LockData::class.java)
            .where(LockData_Table.LockID.`in`(ids)).and(LockData_Table.HouseID.`is`(houseId))
            .executeUpdateDelete()

        val locksToSync: List<Lock> =
            updatedHouse.houseLocks()

        // Reloaded after the deletion. The set tracks the house's stored locks as each lock is
        // synced, and every UserData built afterwards receives the set as it stands at that point.
        val storedLockList = lockRepository.locksFromDBofHouse(updatedHouse)
        val storedLocks = HashSet(storedLockList)

        for (lockToSync in locksToSync) {
            var succeeded = false
            for (attempt in 0..3) {
                if (succeeded) break
                try {
                    requestCount++

                    FireAnalytics.spike("DatabaseSyncService.syncHouse")
                    //use the collected lock JSON if there is one, else fetch it
                    var lockJson: JsonObject? = userDevices.locks?.get(lockToSync.ID)
                    if (lockJson == null) {
                        lockJson =
                            BrabeFenAPIClient.getRawLockInfo(lockToSync.ID).blockingGet()
                    }
                    // When neither the collected data nor the API gives a JSON, the lock is marked
                    // done and not retried.
                    if (lockJson == null) {
                        logger.error("[DBSyncV1] Retrieve Lock Json failed!")
                        succeeded = true
                        break
                    }
                    val updatedLock = Lock(lockJson)
                    // Update handshake key
                    updatedLock.checkAndSaveHandshakeKeySynced()

                    // An enabled auto-unlock location for this lock is kept only when the current
                    // user is among the lock's owners; for a guest it is deleted.
                    if (autoUnlockLockIds.contains(updatedLock.ID)) {
                        val lockAutoUnlock =
                            autoLocations.firstNotNullOfOrNull { deviceLocation ->
                                if (deviceLocation.autoUnlockEnabled &&
                                    deviceLocation.lockId == updatedLock.ID
                                ) {
                                    deviceLocation
                                } else {
                                    null
                                }
                            }

                        lockAutoUnlock?.run {
                            if (updatedLock.owners.any { it.isCurrentUser }) {
                                logger.debug("current user is the owner for this lock, so ignore")
                            } else {
                                logger.debug("current user is the guest for this lock, so delete the auto unlock info")
                                delete()
                            }
                        }
                    }

                    // HashSet.add does not replace an element that is already present and equal,
                    // so the stale entry is removed first and the fresh lock added, keeping the
                    // set's object current. When the stored row has a MAC address, that address
                    // replaces whatever the fetched lock carries.
                    if (storedLocks.contains(updatedLock)) {
                        //keep the stored MAC address
                        val existingLock =
                            SQLite.select(LockData_Table.macAddress).from(LockData::class.java)
                                .where(LockData_Table.LockID.`is`(lockToSync.ID))
                                .querySingle()
                        if (existingLock?.macAddress != null) {
                            updatedLock.macAddress = existingLock.macAddress
                        }
                        storedLocks.remove(updatedLock)
                    }

                    storedLocks.add(updatedLock)

                    // The lock is written once before its capabilities are fetched and again after
                    // setCapabilities, so the stored row also gets the capabilities.
                    lockRepository.writeToDBAsync(updatedLock)
                    requestCount++
                    val hostHardwareID = updatedLock.getHostHardwareID()
                    val lockQuery = AAEDeviceType.LOCK.toQueryString()
                    val lockCapabilities: LockCapabilities? = lockCapabilitiesRepository.updateDeviceCapabilities(
                        CapabilitiesInput(lockQuery, updatedLock.ID, updatedLock.serial,
                            null, null, hostHardwareID, null, null)
                    ).blockingGet()
                    updatedLock.setCapabilities(lockCapabilities)
                    // setISSsynced(true) runs whether or not capabilities came back; the
                    // lock-capabilities preference is set only when they did.
                    LunaConfig.getConfig().setISSsynced(true)
                    if (lockCapabilities != null) {
                        Prefs.setLockCapabilitiesSynced(true)
                    }
                    // Update lock capabilities to DB
                    lockRepository.writeToDBAsync(updatedLock)
                    logger.debug(
                        "[DBSyncV1] Saved lock {} to the database",
                        BrabeFenUtils.idLogHash(updatedLock.getID())
                    )

                    // Owners, guests and invited users each become a UserData built with
                    // storedLocks, and all are saved in one waited transaction. A failure there
                    // makes the whole lock be tried again.
                    val permittedUsers = updatedLock.owners
                    val guestUsers = updatedLock.guests
                    val invitedUsers = updatedLock.invitedOwnersAndGuests

                    val allLockUsers: MutableList<UserData> =
                        ArrayList(permittedUsers.size + guestUsers.size + invitedUsers.size)

                    for (owner in permittedUsers) {
                        allLockUsers.add(UserData(owner, storedLocks, null))
                    }
                    for (guest in guestUsers) {
                        allLockUsers.add(UserData(guest, storedLocks, null))
                    }
                    for (invitedUser in invitedUsers) {
                        allLockUsers.add(UserData(invitedUser, storedLocks, null))
                    }

                    logger.debug("[DBSyncV1] Updating all lock users")
                    val transaction =
                        FastStoreModelTransaction.saveBuilder(
                            FlowManager.getModelAdapter(
                                UserData::class.java
                            )
                        )
                            .addAll(allLockUsers)
                            .build()
                    executeSync(modelDatabase!!, transaction)
                    allLockUsers.clear()
                    logger.debug("[DBSyncV1] Finished updating all lock users")

                    logger.debug(
                        "[DBSyncV1] Saving rules to the database for {}",
                        BrabeFenUtils.idLogHash(updatedLock.getID())
                    )
                    lockRepository.updateRuleDataToDB(updatedLock)
                    logger.debug("[DBSyncV1] Finished updating all lock rules")

                    //give the current user its rules from this lock
                    for (user in updatedLock.allUsers) {
                        if (user.isCurrentUser) {
                            val currentUser: User = User.currentUser()
                            currentUser.addRules(user.rules)
                            currentUser.writeToDB()
                            break
                        }
                    }
                    lockRepository.updateUserData(lockJson, updatedLock)
                    logger.debug("[DBSyncV1] Saved Users to the database")

                    if (updatedLock.hasKeypad()) {
                        //save the lock's keypad and update its capabilities
                        val update = updatedLock.keypad
                        val modelKeypad = KeypadData(updatedLock.keypad)
                        modelKeypad.save()
                        logger.debug(
                            "[DBSyncV1] Saved keypad {} for lock {}",
                            BrabeFenUtils.idLogHash(modelKeypad.keypadID),
                            BrabeFenUtils.idLogHash(lockToSync.ID)
                        )
                        // The keypad capability result is only logged; a Failure does not cause
                        // another attempt for the lock.
                        val result = keypadCapabilitiesRepository.getKeypadCapabilitiesAndUpdateRx(
                            update.serial
                        )
                            .blockingGet()
                        when {
                            result is AuResult.Success -> {
                                logger.debug(
                                    "[DBSyncV1] Update keypad {} capability success",
                                    BrabeFenUtils.idLogHash(update.serial)
                                )
                            }
                            result is AuResult.Failure -> {
                                logger.error(
                                    "[DBSyncV1] Update keypad " +
                                            BrabeFenUtils.idLogHash(update.serial) +
                                            " capability fail " + result.error
                                )
                            }
                        }
                    }

                    if (updatedLock.hasDoorPositionSensor()) {
                        //save the lock's DoorPositionSensor
                        val doorPositionSensor = updatedLock.doorPositionSensor
                        DoorPositionSensorData(doorPositionSensor).save()
                    }
                    logger.debug("[DBSyncV1] start update the credential only user ")
                    // Blocks until the credential-only users are saved. Only after this does the
                    // lock count as synced.
                    lockRepository.saveCredentialOnlyUserToDBRx(updatedLock).blockingGet()
                    logger.debug("[DBSyncV1] update the credential only user success ")

                    logger.debug(
                        "[DBSyncV1] update Lock: ${
                            BrabeFenUtils.idLogHash(lockToSync.ID)
                        } success"
                    )
                    succeeded = true
                } catch (sqle: SQLiteException) {
                    logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                    crashlytics.recordException((sqle))
                } catch (e: Exception) {
                    errorCount++
                    crashlytics.log(lockToSync.ID)
                    crashlytics.recordException(e)
                    logger.warn(
                        "[DBSyncV1] Failed to update info for ${
                            BrabeFenUtils.idLogHash(lockToSync.ID)
                        }. Error ${
                            e.localizedMessage
                        }", e
                    )
                }

            }
            if (!succeeded) {
                logger.error("[DBSyncV1] Reached max attempts to synchronize lock ${BrabeFenUtils.idLogHash(lockToSync.ID)}")
            }
        }
    }

    private fun syncDoorPositionSensors() {
        // Mirrors syncKeypads for door position sensors. Sensor rows not referenced by any stored
        // lock are deleted, then a sensor is fetched only for locks the current user owns. Locks
        // the user does not own are done at once, without a request.
        val userLocks = SQLite.select()
            .from(LockData::class.java)
            .where(LockData_Table.doorPositionSensorID.isNotNull)
            .queryList()
        logger.debug("There are " + userLocks.size + " DoorPositionSensors whose information is needed")
        doorPositionSensorLockCount = userLocks.size

        //remove local data if the current user lost DoorPositionSensor
        val currentUser = User.currentUser()
        if (currentUser == null) {
            logger.info("[DBSyncV1] User shouldn't be null, it might be that we logout while Sync in progress")
            return
        }
        val lockIds: MutableList<String?> = java.util.ArrayList<String?>()
        for (lockData in userLocks) {
            lockIds.add(lockData.doorPositionSensorID)
        }
        // Example: sensors D1 and D2 are stored, but stored locks reference only D2, so D1's row
        // is deleted.
        Delete.table(DoorPositionSensorData::class.java, DoorPositionSensorData_Table.doorPositionSensorID.notIn(lockIds))
        logger.debug("[DBSyncV1] Delete all DoorPositionSensor data from local database")
        val currentUserId = currentUser.userID

        for (lock in userLocks) {
            var requestSuccess = false
            for (localAttempt in 0..3) {
                if (requestSuccess) break
                try {
                    requestCount++
                    if (lock.ownerIDs.contains(currentUserId)) {//the prerequisite is current user has the DoorPositionSensor
                        val result = doorPositionSensorRepository.getDoorPositionSensorInfoAsync(lock.doorPositionSensorID).blockingGet()
                        // A Failure result leaves requestSuccess false, so that sensor is fetched
                        // again, up to four attempts in all, before the warning below is logged.
                        when (result) {
                            is AuResult.Success -> {
                                val doorPositionSensor = DoorPositionSensor.fromResponse(result.value)
                                requestSuccess = true
                                DoorPositionSensorData(doorPositionSensor).save()
                                logger.debug(
                                    "[DBSyncV1] Saved DoorPositionSensor {} to the database",
                                    BrabeFenUtils.idLogHash(doorPositionSensor.ID)
                                )
                            }
                            is AuResult.Failure -> Unit
                        }
                    } else {
                        requestSuccess = true
                    }
                } catch (sqle: SQLiteException) {
                    logger.error("[DBSyncV1] Error due to SQLException: ", sqle)
                    crashlytics.recordException(sqle)
                } catch (e: Exception) {
                    errorCount++
                    crashlytics.log(lock.doorPositionSensorID)
                    crashlytics.recordException(e)
                    logger.error("[DBSyncV1] Failed to fetch DoorPositionSensor ${lock.doorPositionSensorID}. Error:${e.localizedMessage}")
                }
            }
            if (!requestSuccess) {
                logger.warn("[DBSyncV1] Failed to fetch lockData for DoorPositionSensor ${lock.doorPositionSensorID}")
            }
        }
    }
}
