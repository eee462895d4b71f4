package com.brabefen.luna.ui.settings.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityDoorAjarNotificationsBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** When the lock reports its door ajar: after the open-door time the cloud set for it, or never. */
@AndroidEntryPoint
class DoorAjarNotificationsActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lock = lockRepository.lockFromDB(intent.getStringExtra(LOCK_EXTRA)) ?: return finish()
        val binding = ActivityDoorAjarNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.doorAjarNotificationsActionBar.headerActionBarTitle.text = getString(R.string.lock_state_door_ajar)
        binding.doorAjarNotificationsActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        val seconds = lock.doorAjarTiming
        binding.doorAjarNotificationsText.text = if (seconds != null && seconds > 0) {
            getString(R.string.door_ajar_notifications_after, seconds)
        } else {
            getString(R.string.door_ajar_notifications_off)
        }
    }

    companion object {
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent =
            Intent(context, DoorAjarNotificationsActivity::class.java).putExtra(LOCK_EXTRA, lock.id)
    }
}
