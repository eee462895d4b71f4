/*
 * Shows one bridge's details and links to two sub-pages. onCreateView makes both buttons navigate
 * with a bundle that carries lockId and bridgeId. onViewCreated loads the bridge in a coroutine
 * tied to the view's lifecycle. It tries getBridgeInfSaveDB first and falls back to
 * getBridgeByBridgeID on failure. It then asks separately whether the bridge is online.
 */
package com.brabefen.luna.settings.bridgeV2.setting.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentBridgeSettingBinding
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * A lock's bridge as the cloud has it: its name, serial number, firmware and whether it is online; its features
 * (the features page) and the lock's removal from it (the save page).
 */
@AndroidEntryPoint
class BridgeSettingFragment : Fragment() {

    @Inject
    lateinit var bridgeRepository: BridgeRepository

    private val args: BridgeSettingFragmentArgs by navArgs()
    private lateinit var binding: FragmentBridgeSettingBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBridgeSettingBinding.inflate(inflater, container, false)
        // These are plain string keys, and FeaturesEditFragment and SaveBridgeFragment read
        // exactly these keys with requireArguments. Renaming a key here leaves them without the
        // id.
        val pageArgs = Bundle().apply {
            putString("lockId", args.lockId)
            putString("bridgeId", args.bridgeId)
        }
        binding.bridgeSettingFeatures.setOnClickListener { findNavController().navigate(R.id.featuresEditFragment, pageArgs) }
        binding.bridgeSettingRemoveLock.setOnClickListener { findNavController().navigate(R.id.saveBridgeFragment, pageArgs) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // When neither lookup yields a bridge, the coroutine ends and the page keeps its
            // layout's default texts.
            val bridge = when (val result = bridgeRepository.getBridgeInfSaveDB(args.bridgeId)) {
                is AuResult.Success -> result.value
                is AuResult.Failure -> bridgeRepository.getBridgeByBridgeID(args.bridgeId)
            } ?: return@launch
            // The live status is preferred. If it cannot be read, the isOnline flag of the bridge
            // already loaded is shown instead.
            val online = when (val status = bridgeRepository.isBridgeOnline(args.bridgeId)) {
                is AuResult.Success -> status.value
                is AuResult.Failure -> bridge.isOnline
            }
            // A missing name, serial or firmware fills the format string with empty text, so the
            // row never shows "null".
            binding.bridgeSettingName.text = getString(R.string.bridge_setting_name, bridge.name.orEmpty())
            binding.bridgeSettingSerial.text = getString(R.string.bridge_setting_serial, bridge.serial.orEmpty())
            binding.bridgeSettingFirmware.text = getString(R.string.bridge_setting_firmware, bridge.firmwareVersion.orEmpty())
            binding.bridgeSettingStatus.setText(if (online) R.string.bridge_setting_online else R.string.bridge_setting_offline)
        }
    }
}
