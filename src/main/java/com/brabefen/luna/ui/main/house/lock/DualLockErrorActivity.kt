/*
 * Shows a fixed error screen for a dual lock operation: onCreate inflates the view binding, takes
 * the header title, the header back control and the error button from it, sets the title text,
 * hides the back control and makes the button call onPerformBackPress from BaseActivity. Callers
 * start it with the plain explicit intent from createIntent, which carries no extras.
 */
package com.brabefen.luna.ui.main.house.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityDualLockOperationErrorBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.ui.widgets.RippleFrameLayout

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DualLockErrorActivity : BaseActivity() {

    private lateinit var errorTitle: TextView
    private lateinit var backImage: RippleFrameLayout
    private lateinit var positiveButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityDualLockOperationErrorBinding.inflate(layoutInflater)
        binding.headerActionBar.apply {
            errorTitle = headerActionBarTitle
            backImage = headerBackButton
        }
        positiveButton = binding.dualLockOperationErrorButton
        setContentView(binding.root)

        errorTitle.text = getString(R.string.dual_lock_error_title)

        // With the header back control gone, the error button is the screen's own way out.
        backImage.visibility = View.GONE
        positiveButton.setOnClickListener {
            onPerformBackPress()
        }
    }

    companion object {

        val LOG: Logger = LoggerFactory.getLogger(DualLockErrorActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, DualLockErrorActivity::class.java)
        }
    }
}
