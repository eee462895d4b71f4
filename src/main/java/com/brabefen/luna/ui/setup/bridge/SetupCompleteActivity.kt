/*
 * Shows the last screen of bridge setup and closes it with RESULT_OK when the user taps either the
 * finish button or the toolbar's up arrow, because both paths end in finishWithResult. Callers
 * start it through the explicit intent built by createIntent.
 */
package com.brabefen.luna.ui.setup.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivitySetupCompleteBinding
import com.brabefen.luna.framework.BaseActivity

class SetupCompleteActivity : BaseActivity() {
    lateinit var binding: ActivitySetupCompleteBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupCompleteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run after the binding is inflated, because it reads binding.toolbar from the
        // lateinit field.
        setupToolbar()

        binding.finishButton.setOnClickListener { onFinishClicked(this, it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow counts as completion here, not as a cancel.
        if (item.itemId == android.R.id.home)
        {
            finishWithResult()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun finishWithResult() {
        // The result is set before finish so that the caller receives it.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left)
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context?): Intent {
            return Intent(context, SetupCompleteActivity::class.java)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onFinishClicked(activity: SetupCompleteActivity, view: View) {
            activity.finishWithResult()
        }
    }
}
