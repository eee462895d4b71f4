/*
 * Drives a one-button repair flow for a lock's Bluetooth link. onCreate loads the lock by id and
 * shows the intro, and start asks the system to enable Bluetooth when it is off. refreshAndScan
 * releases the cached link and scans with a timeout, and a scan result naming the lock leads to
 * connect. showStep draws each step, and the steps and outcomes are also reported to analytics.
 * onDestroy removes the timeout, disposes the connection, cancels the scan and closes the lock's
 * link.
 */
package com.brabefen.luna.ui.settings.lock

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.R
import com.brabefen.luna.analytics.FireAnalytics
import com.brabefen.luna.databinding.ActivityRepairConnectionBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The repair flow the lock screen offers when the phone cannot reach the lock over Bluetooth: it
 * makes sure Bluetooth is on, drops the stale link to the lock, looks for the lock nearby and
 * connects to it again, reporting each step.
 */
@AndroidEntryPoint
class RepairConnectionActivity : AppCompatActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    internal lateinit var binding: ActivityRepairConnectionBinding
    private var lock: Lock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one Runnable instance so that removeCallbacks cancels exactly the timeout posted by
     * refreshAndScan.
     */
    private val scanTimeout = Runnable { onLockNotFound() }
    private var connecting: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRepairConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setTitle(R.string.repair_connection_title)
        // Kept in the field because onActivityResult, onLockNotFound and onDestroy need the lock
        // after onCreate returns.
        lock = lockRepository.lockFromDB(intent.getStringExtra(LOCK_ID_KEY))
        val lock = lock ?: run {
            log.error("The lock to repair is not in the database")
            finish()
            return
        }
        FireAnalytics.repairScreenStarted(lock)
        showStep(R.string.repair_connection_intro, busy = false, action = R.string.repair_connection_start)
        // The failure screens keep this listener, so their try-again button restarts from start.
        // Only success replaces it with finish.
        binding.repairButton.setOnClickListener { start(lock) }
    }

    private fun start(lock: Lock) {
        FireAnalytics.repairStarted(lock)
        // With Bluetooth off, the flow pauses here and resumes in onActivityResult with the user's
        // answer.
        if (BrabeFenBluetoothManager.isBleDisabled()) {
            FireAnalytics.repairTryToToggleBluetooth(lock)
            showStep(R.string.repair_connection_step_bluetooth, busy = true)
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
            return
        }
        refreshAndScan(lock)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val lock = lock ?: return
        // Refusing to turn Bluetooth on ends as a failure with a try-again button.
        if (requestCode != REQUEST_ENABLE_BLUETOOTH) return
        if (resultCode == RESULT_OK) refreshAndScan(lock) else onFailed(lock)
    }

    /** Drops the lock's cached link, then looks for the lock's advertisement. */
    private fun refreshAndScan(lock: Lock) {
        FireAnalytics.repairTryToClearBluetoothCache(lock)
        // Both the lock's link and the manager's hold on this lock id are released before
        // scanning, so the reconnect starts from a new connection.
        lock.closeBLConnection()
        FireAnalytics.repairTryToRefreshPeripheralCache(lock)
        val manager = BrabeFenBluetoothManager.getInstance()
        manager.releaseConnection(lock.id, null)

        FireAnalytics.repairTryToScanForLock(lock)
        showStep(R.string.repair_connection_step_scanning, busy = true)
        // Posted before the scan starts. If no result batch names this lock within
        // SCAN_TIMEOUT_MILLIS (30 s), onLockNotFound stops the scan.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MILLIS)
        manager.scanForDevices(BrabeFenBluetoothManager.ScanOptions.AllLocks { results ->
            if (results.any { it.lockId == lock.id }) {
                handler.removeCallbacks(scanTimeout)
                manager.cancelScan()
                FireAnalytics.repairLockFound(lock)
                connect(lock)
            }
        })
    }

    private fun onLockNotFound() {
        val lock = lock ?: return
        BrabeFenBluetoothManager.getInstance().cancelScan()
        FireAnalytics.repairFailed(lock)
        showStep(R.string.repair_connection_not_found, busy = false, action = R.string.common_ui_try_again)
    }

    private fun connect(lock: Lock) {
        FireAnalytics.repairTryToConnect(lock)
        showStep(R.string.repair_connection_step_connecting, busy = true)
        // Held in connecting so that onDestroy can dispose it. Both outcomes touch views, so
        // results are observed on the main thread.
        connecting = lock.getBluetoothConnectionOnce(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                FireAnalytics.repairSucceeded(lock)
                showStep(R.string.repair_connection_succeeded, busy = false, action = R.string.done)
                binding.repairButton.setOnClickListener { finish() }
            }, { error ->
                log.error("Repair: connecting to the lock failed", error)
                onFailed(lock)
            })
    }

    private fun onFailed(lock: Lock) {
        FireAnalytics.repairFailed(lock)
        showStep(R.string.repair_connection_failed, busy = false, action = R.string.common_ui_try_again)
    }

    /**
     * A null action hides the button, so busy steps leave only the status text and the spinner.
     */
    private fun showStep(message: Int, busy: Boolean, action: Int? = null) {
        binding.repairStatus.setText(message)
        binding.repairProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.repairButton.visibility = if (action != null) View.VISIBLE else View.GONE
        action?.let { binding.repairButton.setText(it) }
    }

    override fun onDestroy() {
        // Releases whatever a step may have left running, including steps never reached. The
        // null-safe calls cover a lock that never loaded.
        handler.removeCallbacks(scanTimeout)
        connecting?.dispose()
        BrabeFenBluetoothManager.getInstance().cancelScan()
        lock?.closeBLConnection()
        super.onDestroy()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(RepairConnectionActivity::class.java)
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
        private const val REQUEST_ENABLE_BLUETOOTH = 4201
        internal const val SCAN_TIMEOUT_MILLIS = 30_000L

        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent =
            Intent(context, RepairConnectionActivity::class.java).putExtra(LOCK_ID_KEY, lock.id)
    }
}
