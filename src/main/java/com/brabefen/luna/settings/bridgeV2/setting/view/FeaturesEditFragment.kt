/*
 * Fills two parts of the page independently. A coroutine on the view lifecycle looks up the
 * bridge's serial, then its capabilities, and fills the lock count and the 5 GHz row. An RxJava
 * chain reads the offline-notification setting from the cloud, and only then enables and wires the
 * switch. Each later switch change is written through setOfflineNotifications, which restores the
 * previous state on failure. Rx subscriptions are gathered in one CompositeDisposable that is
 * cleared when the view is destroyed, so pending results are dropped once the view is gone.
 */
package com.brabefen.luna.settings.bridgeV2.setting.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentBridgeFeaturesEditBinding
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The bridge's features: what it can do (how many locks it serves, 5 GHz Wi-Fi), as its capabilities say, and its
 * offline notifications, switched on or off in the cloud.
 */
@AndroidEntryPoint
class FeaturesEditFragment : Fragment() {

    @Inject
    lateinit var bridgeRepository: BridgeRepository

    @Inject
    lateinit var bridgeCapabilitiesRepository: BridgeCapabilitiesRepository

    private lateinit var binding: FragmentBridgeFeaturesEditBinding
    /**
     * Cleared rather than disposed in onDestroyView, so the same container accepts new
     * subscriptions if the view is created again while the fragment lives on.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBridgeFeaturesEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bundle comes from BridgeSettingFragment's navigation. A missing key becomes an empty
        // id instead of a crash here.
        val bridgeId = requireArguments().getString("bridgeId").orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            // Without a stored bridge or its serial, the capability rows keep their layout
            // defaults. The switch part below runs either way.
            val serial = bridgeRepository.getBridgeByBridgeID(bridgeId)?.serial ?: return@launch
            val capabilities = bridgeCapabilitiesRepository.getBridgeCapabilities(serial)
            // A Failure is not shown to the user, and both rows keep their layout defaults.
            if (capabilities is AuResult.Success) {
                binding.bridgeFeaturesLocks.text = getString(R.string.bridge_features_locks, capabilities.value.numberOfDevicesSupported)
                binding.bridgeFeatures5ghz.isVisible = capabilities.value.support5GHZ()
            }
        }
        // The switch shows the cloud's setting before it can change it.
        binding.bridgeFeaturesOfflineNotifications.isEnabled = false
        // The read runs on the IO scheduler and is delivered on the main thread, because the
        // callbacks touch views. On an error the switch stays disabled with no listener, so a
        // value that was never read cannot be changed.
        disposables.add(BrabeFenAPIClient.areOfflineNotificationsEnabled(bridgeId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ enabled ->
                binding.bridgeFeaturesOfflineNotifications.isChecked = enabled
                binding.bridgeFeaturesOfflineNotifications.isEnabled = true
                // The listener is set only after isChecked is assigned, so showing the cloud value
                // does not write that value straight back.
                binding.bridgeFeaturesOfflineNotifications.setOnCheckedChangeListener { _, checked -> setOfflineNotifications(bridgeId, checked) }
            }, { logger.error("Could not read the bridge's offline notifications", it) }))
    }

    /** On a failed write the switch goes back to what the cloud has. */
    private fun setOfflineNotifications(bridgeId: String, enabled: Boolean) {
        // The switch already shows the tapped state, so success needs no UI work and only a
        // failure touches the view.
        disposables.add(BrabeFenAPIClient.setOfflineNotificationsForBridge(bridgeId, enabled).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, {
                logger.error("Could not set the bridge's offline notifications", it)
                // The listener is taken off while the switch is reverted, so the revert does not
                // start another write. It is put back right after.
                binding.bridgeFeaturesOfflineNotifications.setOnCheckedChangeListener(null)
                // !enabled is the state before the user's tap, because the failed write was for
                // enabled.
                binding.bridgeFeaturesOfflineNotifications.isChecked = !enabled
                binding.bridgeFeaturesOfflineNotifications.setOnCheckedChangeListener { _, checked -> setOfflineNotifications(bridgeId, checked) }
            }))
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(FeaturesEditFragment::class.java.simpleName)
    }
}
