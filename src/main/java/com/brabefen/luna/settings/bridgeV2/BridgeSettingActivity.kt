/*
 * Hosts the bridge settings navigation graph and keeps the toolbar in step with the current
 * screen. A lock id and a bridge id must arrive as intent extras, usually through createIntent,
 * and become the start arguments of the graph. A destination listener then sets the toolbar title
 * and navigation icon on each screen change. The listener is attached in onResume and removed in
 * onPause.
 */
package com.brabefen.luna.settings.bridgeV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import base.BaseActivity
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityBridgeSettingBinding
import com.brabefen.luna.settings.bridgeV2.setting.view.BridgeSettingFragmentArgs
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSettingActivity : BaseActivity() {

    private lateinit var binding: ActivityBridgeSettingBinding
    private lateinit var navController: NavController
    private lateinit var destinationListener: NavController.OnDestinationChangedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBridgeSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val bridgeId = intent.extras?.getString(EXTRA_BRIDGE_ID)
        val lockId = intent.extras?.getString(EXTRA_LOCK_ID)
        // If either id is null or empty, the activity finishes early and the lateinit fields below
        // stay unset, so onResume and onPause must not run after this return.
        if (bridgeId.isNullOrEmpty() || lockId.isNullOrEmpty()) {
            logger.error("init fail bridge or lock id null")
            finish()
            return
        }

        val navHost =
            supportFragmentManager.findFragmentById(R.id.bridge_setting_nav_host_fragment) as NavHostFragment
        navController = navHost.navController
        // The start destination receives both ids through this argument bundle. Note that the
        // Builder takes lockId first, then bridgeId.
        navController.setGraph(
            R.navigation.bridge_setting_nav_graph,
            BridgeSettingFragmentArgs.Builder(lockId, bridgeId).build().toBundle()
        )

        // The listener is only created here; it does not receive destination changes until
        // onResume attaches it.
        destinationListener =
            NavController.OnDestinationChangedListener { controller: NavController, destination: NavDestination, bundle: Bundle? ->
                binding.bridgeSettingHeaderToolbar.title =
                    controller.currentDestination?.label
                // Settings and save screens show a back arrow and the features editor shows a
                // close icon. Any other destination only logs and keeps the previous icon.
                when (destination.id) {
                    R.id.bridgeSetting -> {
                        binding.bridgeSettingHeaderToolbar.navigationIcon =
                            getDrawable(R.drawable.ic_arrow_back)
                    }
                    R.id.saveBridgeFragment -> {
                        binding.bridgeSettingHeaderToolbar.navigationIcon =
                            getDrawable(R.drawable.ic_arrow_back)
                    }
                    R.id.featuresEditFragment -> {
                        binding.bridgeSettingHeaderToolbar.navigationIcon =
                            getDrawable(R.drawable.ic_notifications_settings_close)
                    }
                    else -> {
                        logger.error("current destination id NOT support")
                    }
                }
                // The click handler is set again on every destination change, so each screen ends
                // up calling onNavigationClicked.
                binding.bridgeSettingHeaderToolbar.setNavigationOnClickListener { onNavigationClicked() }
            }
    }

    override fun onPause() {
        navController.removeOnDestinationChangedListener(destinationListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        navController.addOnDestinationChangedListener(destinationListener)
    }

    private fun onNavigationClicked() {
        onPerformBackPress()
    }

    companion object {

        private val logger = LoggerFactory.getLogger(BridgeSettingActivity::class.java.simpleName)

        /**
         * onCreate reads the ids back under these keys, so both sides must use the same constants.
         */
        const val EXTRA_BRIDGE_ID = "bridgeSetting:bridgeId"
        const val EXTRA_LOCK_ID = "bridgeSetting:lockId"

        @JvmStatic
        fun createIntent(context: Context, lockId: String, bridgeId: String): Intent =
            Intent(context, BridgeSettingActivity::class.java)
                .putExtra(EXTRA_BRIDGE_ID, bridgeId)
                .putExtra(EXTRA_LOCK_ID, lockId)
    }

}
