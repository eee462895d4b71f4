/*
 * Shows a lock's details as the lines of one alert message with a close button. getInstance copies
 * the name, serial, firmware and battery out of the Lock into the fragment arguments, and
 * onCreateDialog formats them from there. The fragment therefore keeps no Lock reference and can
 * be recreated from its arguments alone.
 */
package com.brabefen.luna.ui.settings.lock

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import kotlin.math.roundToInt

/** The lock's name, serial number, firmware and battery level, as the lock settings hold them. */
class LockInformationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A negative level shows as a dash. Otherwise the fraction becomes a rounded percent, so
        // 0.456 shows as 46%.
        val battery = args.getFloat(ARG_BATTERY)
        // A missing string shows as empty after its label. The name line has no label.
        val lines = listOf(
            args.getString(ARG_NAME).orEmpty(),
            "${getString(R.string.serial_number)}: ${args.getString(ARG_SERIAL).orEmpty()}",
            "${getString(R.string.firmware_version)}: ${args.getString(ARG_FIRMWARE).orEmpty()}",
            "${getString(R.string.battery)}: " + if (battery < 0) "-" else "${(battery * 100).roundToInt()}%",
        )
        return AlertDialog.Builder(requireContext())
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.close, null)
            .create()
    }

    companion object {
        private const val ARG_NAME = "name"
        private const val ARG_SERIAL = "serial"
        private const val ARG_FIRMWARE = "firmware"
        private const val ARG_BATTERY = "battery"

        @JvmStatic
        fun getInstance(lock: Lock): LockInformationDialogFragment = LockInformationDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_NAME, lock.name)
                putString(ARG_SERIAL, lock.serial)
                putString(ARG_FIRMWARE, lock.firmware)
                putFloat(ARG_BATTERY, lock.battery)
            }
        }
    }
}
