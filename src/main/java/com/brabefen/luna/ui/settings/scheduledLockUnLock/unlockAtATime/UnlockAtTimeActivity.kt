/*
 * Hosts the unlock-at-a-time navigation graph for one lock, handing the lock id from the launching
 * intent to the graph's start destination as arguments. createIntent builds the intent that
 * onCreate reads back using the same extra key.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.framework.BaseActivity

import androidx.navigation.Navigation

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityUnlockAtATimeBinding

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class UnlockAtTimeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to an empty id, so the args builder always gets a non-null
        // string.
        val lockId = intent.getStringExtra("com.brabefen.lock_extras_key") ?: ""
        val binding = ActivityUnlockAtATimeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.actionbar.headerToolbar.title = getString(R.string.unlock_at_a_time_header_title)
        setSupportActionBar(binding.actionbar.headerToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.actionbar.headerToolbar.setNavigationOnClickListener { finish() }
        // This runs after setContentView so that the nav host view can be found by id.
        Navigation.findNavController(this, R.id.navHostFragment)
            .setGraph(R.navigation.nav_unlock_at_a_time, UnlockAtATimeFragmentArgs.Builder(lockId).build().toBundle())
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent {
            return Intent(context, UnlockAtTimeActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
        }
    }
}
