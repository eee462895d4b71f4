package com.brabefen.luna.ui.settings.lock

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.slf4j.LoggerFactory

/**
 * The door sensor of a lock. One not set up (the lock reports no door position) is set up through
 * the lock calibration's DoorSense steps; turning a set-up one off makes the lock forget the
 * sensor's calibration over the lock's open Bluetooth link. The dialog needs the lock the settings
 * hold that link for; shown again without it (after the screen is rebuilt), it closes.
 */
class ManageDoorSenseDialogFragment : DialogFragment() {

    private var lock: Lock? = null
    private var reset: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (lock == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val setUp = lock?.isDoorSenseDisabled == true
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(if (setUp) R.string.enable_door_sense else R.string.disable_doorsense_title)
            .setMessage(if (setUp) R.string.setup_devices_install_door_sense_message else R.string.disable_doorsense_message)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (setUp) setUpDoorSense() else disableDoorSense(dialog) }
        }
        return dialog
    }

    private fun setUpDoorSense() {
        val lock = lock ?: return dismiss()
        startActivity(LockCalibrationReskinnedActivity.createIntent(requireContext(), lock.id, -1))
        dismiss()
    }

    private fun disableDoorSense(dialog: AlertDialog) {
        val lock = lock ?: return dismiss()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        reset = lock.sendMagnetometerCalibrationReset()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dismiss() }, { e ->
                LOG.error("The door sensor of lock {} could not be turned off", lock.id, e)
                Toast.makeText(requireContext(), R.string.bluetooth_error, Toast.LENGTH_SHORT).show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        reset?.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ManageDoorSenseDialogFragment::class.java)

        @JvmStatic
        fun getInstance(lock: Lock): ManageDoorSenseDialogFragment =
            ManageDoorSenseDialogFragment().also { it.lock = lock }
    }
}
