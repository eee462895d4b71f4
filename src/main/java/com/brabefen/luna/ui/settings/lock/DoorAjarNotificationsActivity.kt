/*
 * Shows and edits when the lock raises its door-ajar notification. The lock is read from the local
 * database by the id in the launch intent, and the activity closes at once if there is none. A tap
 * opens a single-choice list of TIMING_CHOICES. The choice is saved through an Rx call on the IO
 * scheduler. The text updates on the main thread only after the save succeeds, and failures are
 * only logged. Pending saves are disposed in onDestroy.
 */
package com.brabefen.luna.ui.settings.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityDoorAjarNotificationsBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * When the lock reports its door ajar: after the open-door time the cloud set for it, or never. A tap on the time
 * offers the times to choose from; the chosen one is saved in the cloud.
 */
@AndroidEntryPoint
class DoorAjarNotificationsActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * Holds the pending saves so that onDestroy can cancel them before their callbacks touch the
     * views.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id comes only from createIntent's extra; if no lock is found, finish() runs before
        // any layout is set.
        val lock = lockRepository.lockFromDB(intent.getStringExtra(LOCK_EXTRA)) ?: return finish()
        val binding = ActivityDoorAjarNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.doorAjarNotificationsActionBar.headerActionBarTitle.text = getString(R.string.lock_state_door_ajar)
        binding.doorAjarNotificationsActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        showTiming(binding, lock.doorAjarTiming)
        binding.doorAjarNotificationsText.setOnClickListener { chooseTiming(binding, lock) }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun showTiming(binding: ActivityDoorAjarNotificationsBinding, seconds: Int?) {
        // Null, zero and negative values all show as off; for example, 120 gives the "after" text
        // formatted with 120.
        binding.doorAjarNotificationsText.text = if (seconds != null && seconds > 0) {
            getString(R.string.door_ajar_notifications_after, seconds)
        } else {
            getString(R.string.door_ajar_notifications_off)
        }
    }

    /** Offers the times; the chosen one is shown once the cloud has taken it. */
    private fun chooseTiming(binding: ActivityDoorAjarNotificationsBinding, lock: Lock) {
        // The labels use the same string and the same seconds as showTiming, so the list matches
        // the displayed text.
        val choices = TIMING_CHOICES.map { getString(R.string.door_ajar_notifications_after, it) }.toTypedArray()
        // The checked item is the index of the current time; a null time looks up 0, and 0 or any
        // value not listed gives -1, so nothing is checked.
        AlertDialog.Builder(this)
            .setTitle(R.string.lock_state_door_ajar)
            .setSingleChoiceItems(choices, TIMING_CHOICES.indexOf(lock.doorAjarTiming ?: 0)) { dialog, which ->
                dialog.dismiss()
                // which indexes TIMING_CHOICES in the same order as the labels.
                val seconds = TIMING_CHOICES[which]
                // On failure the shown time stays as it was, and the error is only logged.
                disposables.add(
                    lockRepository.setDoorAjarTime(lock, seconds)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ showTiming(binding, seconds) }, { LOG.warn("The door-ajar time was not saved", it) })
                )
            }
            .show()
    }

    companion object {
        /**
         * Extra key holding the lock's id, set by createIntent.
         */
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"
        private val LOG = LoggerFactory.getLogger(DoorAjarNotificationsActivity::class.java)

        /** The times offered, in seconds: whole minutes, as the lock settings show the time. */
        private val TIMING_CHOICES = listOf(60, 120, 300, 600)

        /**
         * Only the lock's id is passed; the activity reads the lock itself from the database.
         */
        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent =
            Intent(context, DoorAjarNotificationsActivity::class.java).putExtra(LOCK_EXTRA, lock.id)
    }
}
