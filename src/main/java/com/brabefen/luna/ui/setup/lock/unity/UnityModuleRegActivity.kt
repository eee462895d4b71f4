/*
 * Runs the Unity module registration flow for one lock. onCreate reads a lock id and a clear-codes
 * flag from the launching intent. If the id is null or empty, it finishes at once with RESULT_OK;
 * otherwise it starts the nav_unity_setup graph with those values as start arguments. createIntent
 * writes the same two extra keys that onCreate reads. A back press asks for confirmation before
 * ending the flow.
 */
package com.brabefen.luna.ui.setup.lock.unity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.Navigation
import base.BaseActivity
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityUnityModuleRegistrationBinding
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class UnityModuleRegActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityUnityModuleRegistrationBinding.inflate(layoutInflater)

        binding.headerActionBar.headerActionBarTitle.setText(getString(R.string.device_registration))
        binding.headerActionBar.headerActionBarButton.setOnClickListener { onPerformBackPress() }

        // The content view has to be set before findNavController below, because the nav host
        // container is looked up inside this layout.
        setContentView(binding.root)

        val lockId = intent.extras?.getString("com.brabefen.lock_extras_key")
        val clearCodes = intent.extras?.getBoolean("luna::clearCodes", false) ?: false

        // Without a lock id the flow has nothing to register, so the activity returns RESULT_OK
        // before any navigation graph is set.
        if (lockId.isNullOrEmpty()) {
            setResult(RESULT_OK)
            finish()
            return
        }

        val navController = Navigation.findNavController(this, R.id.ModuleRegHostFragment)
        // The graph's start destination gets lockId, the clear flag and retryShouldShowError =
        // false as its arguments.
        navController.setGraph(
            R.navigation.nav_unity_setup,
            UnityModuleRegCheckRegistrationFragmentArgs.Builder()
                .setLockId(lockId)
                .setClearExistingEntryCodes(clearCodes)
                .setRetryShouldShowError(false)
                .build().toBundle()
        )
    }

    /**
     * Only the positive button ends the flow with RESULT_OK; the negative button has no callback
     * of its own.
     */
    override fun onPerformBackPress() {
        MaterialDialog.Builder(this)
            .title(R.string.exit)
            .content(R.string.exit_setup_msg)
            .positiveText(R.string.continueFlow)
            .negativeText(R.string.managerAddCode)
            .onPositive { _, _ ->
                setResult(RESULT_OK)
                finish()
            }.show()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?, lockId: String?, clearExistingEntryCodes: Boolean): Intent {
            // These keys must match the strings read in onCreate, or the activity sees no lock id
            // and finishes immediately.
            return Intent(context, UnityModuleRegActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("luna::clearCodes", clearExistingEntryCodes)
        }
    }
}
