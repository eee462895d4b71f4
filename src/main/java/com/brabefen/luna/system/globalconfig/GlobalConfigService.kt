/*
 * Bound and started service that fetches the global config over HTTP, stores it through
 * GlobalConfigManager and broadcasts every successful fetch. Binder clients get the stored copy
 * unless none exists or they force an update. Started intents that carry the update command always
 * fetch. Both paths end in fetchGlobalConfig, which a Mutex serialises so binder threads and the
 * IntentService worker thread of one instance never fetch at the same time. The manager is built
 * in onCreate, which the system runs before any bind or intent is handled.
 */
package com.brabefen.luna.system.globalconfig

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.brabefen.luna.system.globalconfig.http.GlobalConfigAPIController
import com.brabefen.luna.system.globalconfig.receiver.GlobalConfigRestartOnChangeReceiver
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.SimpleOperationErrorResultFactory
import com.brabefen.luna.utils.logWarningCode
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GlobalConfigService : IntentService("GlobalConfigService") {

    /**
     * Assigned in onCreate and read by both the binder path and the fetch path.
     */
    private lateinit var mGlobalConfigManager: GlobalConfigManager

    /**
     * Held for the whole fetch, save and broadcast sequence, so two concurrent requests cannot
     * interleave their saves and broadcasts.
     */
    val mutex = Mutex()

    val mBinder = object : IGlobalConfigService.Stub() {
        override fun getGlobalConfig(
            apiKey: String,
            accessToken: String?,
            forceUpdate: Boolean
        ): GlobalConfig? = runBlocking {
            val thread = Thread.currentThread()
            logger.info("getGlobalConfig(uid=${Binder.getCallingUid()}:pid=${Binder.getCallingPid()}:tid=${thread.id}:name=${thread.name})")
            // Example: with forceUpdate=false and a stored config, the stored copy is returned
            // with no network call. With nothing stored, the fetch result is returned, which is
            // null on failure.
            return@runBlocking if (mGlobalConfigManager.getGlobalConfig() == null || forceUpdate)
                fetchGlobalConfig(apiKey, accessToken)
            else mGlobalConfigManager.getGlobalConfig()
        }
    }

    internal suspend fun fetchGlobalConfig(apiKey: String, accessToken: String?): GlobalConfig? {
        // Locked before the try, so the finally only unlocks a mutex that this call holds.
        mutex.lock()
        try {
            val controller = GlobalConfigAPIController.create(apiKey, accessToken)
            val response = controller.getGlobalConfig()
            val errorResultFactory = SimpleOperationErrorResultFactory<IGlobalConfig>()
            // Empty and error responses both become error results through the factory; only a
            // success response carries a body as data.
            val result = when (response) {
                is ApiEmptyResponse -> errorResultFactory(response)
                is ApiSuccessResponse -> BasicOperationResult(response.body)
                is ApiErrorResponse -> errorResultFactory(response)
            }
            // A failed request is logged and returned as null rather than thrown, so binder
            // callers receive null.
            if (!result.isSuccess) {
                logWarningCode(logger, result.errorCode, result.error)
                return null
            } else if (result.isError) {
                val errCode = checkNotNull(result.errorCode)
                throw IllegalStateException(
                    "Error Code=${errCode}, errorMsg=${result.error?.message}",
                    result.error
                )
            } else {
                // Copied into the Parcelable form so it can go into the broadcast extra and back
                // over the binder.
                val newGlobalConfig = GlobalConfig(checkNotNull(result.data))

                // The returned flag tells whether the stored config differed from the new one.
                val hasChanged = mGlobalConfigManager.saveGlobalConfig(newGlobalConfig)

                if (hasChanged)
                    logger.info("Successfully Updated Global-Config")
                else
                    logger.info("No changes found in the Global-Config")

                // Sent after every successful fetch, changed or not, with HAS_CHANGED telling the
                // two cases apart. setClass targets the restart receiver explicitly, and the
                // permission restricts which apps may receive it.
                Intent(BROADCAST_ACTION_GLOBAL_CONFIG_RECEIVED).apply {
                    putExtra(HAS_CHANGED, hasChanged)
                    putExtra(GLOBAL_CONFIG, newGlobalConfig)
                    setClass(this@GlobalConfigService, GlobalConfigRestartOnChangeReceiver::class.java)
                    sendBroadcast(this, "com.august.gateman.permission.RECEIVE_GLOBAL_CONFIG_UPDATES")
                }
                return newGlobalConfig
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * apiKey must be present as a String. accessToken may be absent, but if present it must be a
     * String; for example, an Int token fails the check.
     */
    fun isValidUpdateIntent(intent: Intent): Boolean {
        val extras = intent.extras
        if (extras == null || extras["apiKey"] !is String) {
            return false
        }
        val accessToken = extras["accessToken"]
        if (accessToken != null && accessToken !is String) {
            return false
        }
        return true
    }

    override fun onBind(intent: Intent): IBinder = mBinder

    override fun onCreate() {
        super.onCreate()
        BrabeFenUtils.getBrabeFenAPI() // Called for its side effect; the returned API is not used here.
        mGlobalConfigManager = GlobalConfigManager(this)
        logger.info("created")
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.info("destroyed")
    }

    override fun onHandleIntent(intent: Intent?) {

        // This also rejects a null intent, since null never equals the class name that both
        // factory methods set as the action.
        if (IGlobalConfig::class.java.name != intent?.action) {
            logger.error("Will not handle this")
            return
        }

        if (intent != null) {
            // An intent with no command skips the when block and reaches the final error log.
            val command = intent.getStringExtra(EXTRA_COMMAND)
            if (command != null) {
                when (command) {
                    CMD_UPDATE_CONFIG -> {
                        if (!isValidUpdateIntent(intent)) {
                            logger.warn("Cannot process the 'update global config' command. Data required is incorrect.")
                            return
                        }
                        // Non-null here because isValidUpdateIntent already rejected intents
                        // without extras.
                        val extras = checkNotNull(intent.extras)
                        val apiKey = extras.getString("apiKey")
                        if (apiKey == null) {
                            logger.error("The `apiKey` must be supplied.")
                            return
                        }
                        val accessToken = extras.getString("accessToken")
                        // Runs on the IntentService worker thread, so blocking here delays only
                        // intents queued behind this one.
                        runBlocking { fetchGlobalConfig(apiKey, accessToken) }
                        return
                    }
                    else -> {
                        logger.warn("Unknown command '$command'")
                        return
                    }
                }
            }
        }
        logger.error("Intent not recognized: $intent")
    }

    companion object {

        /**
         * One logger shared by every instance and by the binder object.
         */
        val logger: Logger = LoggerFactory.getLogger(GlobalConfigService::class.java.simpleName)

        // Constants
        const val BROADCAST_ACTION_GLOBAL_CONFIG_RECEIVED =
            "com.assaabloy.base.action.GLOBAL_CONFIG_RECEIVED"
        private const val EXTRA_COMMAND = "augGcCmdY!"
        private const val CMD_UPDATE_CONFIG = "updateConfig"

        /**
         * Extra keys under which the broadcast carries the change flag and the new config.
         */
        const val HAS_CHANGED = "hasChanged"
        const val GLOBAL_CONFIG = "globalConfig"

        @JvmStatic
        fun newUpdateGlobalConfigCommandIntent(
            context: Context,
            apiKey: String,
            accessToken: String?
        ): Intent = Intent(context, GlobalConfigService::class.java).apply {
            action = IGlobalConfig::class.java.name
            putExtra(EXTRA_COMMAND, CMD_UPDATE_CONFIG)
            putExtra("apiKey", apiKey)
            // The token is added only when non-null, and isValidUpdateIntent accepts it being
            // absent.
            accessToken?.let {  putExtra("accessToken", accessToken) }
        }

        @JvmStatic
        fun newBindingIntent(context: Context): Intent = Intent(
            context,
            GlobalConfigService::class.java
        ).apply {
            // Uses the same action as the command intent; onBind returns the binder without
            // checking it.
            action = IGlobalConfig::class.java.name
        }
    }

}
