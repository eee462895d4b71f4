/*
 * Hosts a picker that walks through levels of device options until one device is chosen, then
 * hands the choice back to its caller as an activity result. onCreate inflates the layout, wires
 * the toolbar and gets the OnboardNewDeviceViewModel. It then observes the app bar title, the
 * header text and the text-only picker data. loadDevicePicker must run after those observers are
 * attached. A Success places the root DevicePickerFragment into device_picker_container, and that
 * fragment handles deeper levels and sets the result.
 */
package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActionbarLightBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.databinding.ActivityDevicePickerBinding
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.LoggerFactory
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DevicePickerActivity : BaseActivity() {

    /**
     * Assigned in onCreate; each DevicePickerFragment gets this same instance because it scopes
     * its lookup to this activity.
     */
    lateinit var onboardNewDeviceViewModel: OnboardNewDeviceViewModel

    companion object {

        /**
         * The request code is for launching this activity; DevicePickerFragment sets result 10 for
         * the M5MODULE device and 9 for any other device, with the same kind of setup intent.
         */
        const val DEVICE_PICKER_REQUEST_CODE: Int = 8
        const val DEVICE_PICKER_RESULT_CODE: Int = 9
        const val DEVICE_PICKER_RESULT_CODE_FINISH: Int = 10

        private val logger = LoggerFactory.getLogger(DevicePickerActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, DevicePickerActivity::class.java)
        }
    }

    fun showDevicePickerFragment() {
        // "start" is the key of the root level; deeper levels use each option's destination as
        // their key.
        val fragment = DevicePickerFragment.getInstance("start")
        // Replace keeps one picker fragment in the container, and this root level is not put on
        // the back stack, unlike the levels the fragment pushes.
        supportFragmentManager.beginTransaction()
            .replace(R.id.device_picker_container, fragment).commit()
    }

    fun loadDevicePicker() {
        onboardNewDeviceViewModel.loadTextOnlyDevicePicker()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDevicePickerBinding.inflate(layoutInflater)
        val headerActionBar: ActionbarLightBinding = binding.headerActionBar
        val devicePickerChooseDeviceTitle = binding.devicePickerChooseDeviceTitle
        setSupportActionBar(headerActionBar.headerToolbar)
        headerActionBar.headerToolbar.setNavigationOnClickListener { onPerformBackPress() }

        setContentView(binding.root)
        onboardNewDeviceViewModel = ViewModelProviders.of(this, OnboardNewDeviceViewModelFactory()).get(
            OnboardNewDeviceViewModel::class.java
        )

        onboardNewDeviceViewModel.appBarTitle.observe(this) { headerActionBar.headerToolbar.title = it }
        onboardNewDeviceViewModel.devicePickerHeader.observe(this) {
            devicePickerChooseDeviceTitle.text = it
        }
        onboardNewDeviceViewModel.textOnlyDevicePicker.observe(this) {
            // Processing is ignored and Failure is only logged, so on failure the container stays
            // empty and the screen shows only the toolbar and header.
            when (it) {
                is ViewModelResult.Processing -> {
                    // Do Nothing
                }
                is ViewModelResult.Success -> if (supportFragmentManager.findFragmentById(R.id.device_picker_container) == null) showDevicePickerFragment()

                is ViewModelResult.Failure -> logger.error("Error Fetching Device Picker V2 due to ${it.error.localizedMessage}")
            }
        }
        // Runs after the observers are attached, and a Success shows the root level only when the
        // container holds no fragment yet.
        loadDevicePicker()
    }
}
