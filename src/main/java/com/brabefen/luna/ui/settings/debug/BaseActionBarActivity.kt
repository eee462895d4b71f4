package com.brabefen.luna.ui.settings.debug

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityDebugBinding
import com.brabefen.luna.utils.AuResult

/**
 * Base of the debug screen: its layout under a bar with a back arrow and, for a screen that is a
 * [LogsUploadProvider], an "upload logs" action whose outcome is shown as a toast.
 */
abstract class BaseActionBarActivity : AppCompatActivity() {

    lateinit var binding: ActivityDebugBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.debugToolbar.setNavigationOnClickListener { finish() }
        if (this is LogsUploadProvider) {
            binding.debugToolbar.menu
                .add(Menu.NONE, R.id.debug_upload_logs, Menu.NONE, R.string.debug_upload_logs)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            binding.debugToolbar.setOnMenuItemClickListener { item ->
                (item.itemId == R.id.debug_upload_logs).also { if (it) postLogs(this) }
            }
        }
    }

    /** Tells whether the logs reached the remote logger. */
    fun postLogsResult(result: AuResult<*>) {
        val message = when (result) {
            is AuResult.Success<*> -> getString(R.string.debug_upload_logs_success)
            is AuResult.Failure -> getString(R.string.debug_upload_logs_failure, result.error.message)
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
