/*
 * Loads the lock named by the intent and gives it to the activity's UnitySettingsViewModel. It
 * then inflates the Unity settings navigation graph, starting at the page the intent asks for. If
 * the lock id is not found in the database, it logs an error and finishes before any layout is
 * set.
 */
package com.brabefen.luna.ui.settings.lock.unity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.brabefen.luna.R
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.viewmodel.UnitySettingsViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * The settings of a Unity lock, opened from the lock's settings on one of its pages (the device
 * or the keypad settings, [R.id.nav_unity_settings_device] or [R.id.nav_unity_settings_keypad]).
 * Its fragments share the [UnitySettingsViewModel] that holds the lock.
 */
@AndroidEntryPoint
class UnitySettingsActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lock = lockRepository.lockFromDB(intent.getStringExtra(EXTRA_LOCK_ID))
        if (lock == null) {
            log.error("No lock for the Unity settings")
            finish()
            return
        }
        // Set before setContentView, so the lock is in place before the nav host and its first
        // fragment are created.
        ViewModelProvider(this)[UnitySettingsViewModel::class.java].setLock(lock)

        setContentView(R.layout.activity_unity_settings)
        val navController =
            (supportFragmentManager.findFragmentById(R.id.unity_settings_nav_host) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.navigation.nav_unity_settings)
        // Overrides the graph's own start destination. An intent without a page opens the device
        // settings.
        graph.setStartDestination(intent.getIntExtra(EXTRA_PAGE, R.id.nav_unity_settings_device))
        // All intent extras, including the lock id, become the start destination's arguments.
        navController.setGraph(graph, intent.extras)
    }

    companion object {
        private val log = LoggerFactory.getLogger(UnitySettingsActivity::class.java.simpleName)
        private const val EXTRA_LOCK_ID = "com.brabefen.lock_extras_key"
        private const val EXTRA_PAGE = "com.brabefen.unity_settings_page"

        @JvmStatic
        fun getIntent(context: Context, @IdRes page: Int, lock: Lock): Intent =
            Intent(context, UnitySettingsActivity::class.java)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_LOCK_ID, lock.id)
    }
}
