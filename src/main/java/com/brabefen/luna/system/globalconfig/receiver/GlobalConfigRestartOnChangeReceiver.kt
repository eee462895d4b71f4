package com.brabefen.luna.system.globalconfig.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brabefen.luna.system.globalconfig.GlobalConfigService
import org.slf4j.LoggerFactory

/**
 * Receives GlobalConfigService's broadcast of a fetched global config. When the config changed,
 * the app restarts from its launcher activity on a cleared task, so every screen starts again on
 * the new config; an unchanged config is ignored.
 */
class GlobalConfigRestartOnChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != GlobalConfigService.BROADCAST_ACTION_GLOBAL_CONFIG_RECEIVED ||
            !intent.getBooleanExtra(GlobalConfigService.HAS_CHANGED, false)
        ) {
            return
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        logger.info("Global config changed, restarting")
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private companion object {
        val logger = LoggerFactory.getLogger(GlobalConfigRestartOnChangeReceiver::class.java)
    }
}
