/*
 * Lists the locks stored in the local database, by name or by id when the name is null. A tap
 * sends the keypad's serial number and that lock's id, as a `keypad` object, to `updateLockInfo`
 * on the IO scheduler. On success the screen sets its result with the lock id and finishes. On
 * failure it logs, shows a message and stays open, so another lock can be tapped. The disposables
 * are cleared in `onDestroy`, so a reply arriving after that does not reach the finished screen.
 */
package com.brabefen.luna.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityMercurySetupBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.libextensions.Lunabar
import com.google.gson.JsonObject
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Sets up a keypad found by its serial number (the keypad flow of the device setup): the user picks
 * the lock it goes with, the keypad is recorded on that lock in the cloud, and the screen answers
 * RESULT_OK with the lock's id. Back answers RESULT_CANCELED.
 */
@AndroidEntryPoint
class MercurySetupActivity : BaseActivity() {

    companion object {
        private val LOG = LoggerFactory.getLogger(MercurySetupActivity::class.java)
        private const val EXTRA_SERIAL_NUMBER = "com.brabefen.luna.ui.settings.MercurySetupActivity::serial"
        /**
         * Key of the lock id in the success result.
         */
        private const val EXTRA_LOCK_ID = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, serialNumber: String?): Intent =
            Intent(context, MercurySetupActivity::class.java).putExtra(EXTRA_SERIAL_NUMBER, serialNumber)
    }

    @Inject
    lateinit var lockRepository: LockRepository

    private lateinit var binding: ActivityMercurySetupBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMercurySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.mercurySetupHeader.headerActionBarTitle.setText(R.string.add_keypad_to_lock_title)
        binding.mercurySetupHeader.headerBackButtonRipple.setOnClickListener { onPerformBackPress() }

        val serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER)
        // Read once, synchronously, in `onCreate`. The adapter is built from this same list in the
        // same order, so a tapped position indexes it directly.
        val locks = lockRepository.locksFromDB()
        binding.mercurySetupLockList.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, locks.map { it.name ?: it.id })
        binding.mercurySetupLockList.setOnItemClickListener { _, _, position, _ ->
            addKeypad(locks[position], serialNumber)
        }
    }

    override fun onDestroy() {
        // Disposing before `super` stops pending request callbacks from running on a destroyed
        // activity.
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * The header's back button goes through here as well, so both ways out without a pick answer
     * `RESULT_CANCELED`.
     */
    override fun onPerformBackPress() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun addKeypad(lock: Lock, serialNumber: String?) {
        val keypad = JsonObject().apply {
            // A null serial number is added as a JSON null by Gson. The body sent is
            // `{"keypad":{"serialNumber":…,"lockID":…}}`.
            addProperty("serialNumber", serialNumber)
            addProperty("lockID", lock.id)
        }
        disposables.add(
            BrabeFenAPIClient.updateLockInfo(lock, JsonObject().apply { add("keypad", keypad) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Results are observed on the main thread, so setting the result and finishing
                    // happen there.
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOCK_ID, lock.id))
                    finish()
                }, {
                    LOG.error("The keypad could not be added to the lock", it)
                    // Nothing is retried automatically; tapping a lock again starts a new request.
                    Lunabar.with(binding.coordinatorLayoutA).message(R.string.keypad_setup_error_title).show()
                })
        )
    }
}
