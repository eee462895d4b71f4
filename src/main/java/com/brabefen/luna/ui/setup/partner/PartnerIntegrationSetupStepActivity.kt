package com.brabefen.luna.ui.setup.partner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.R
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.utils.LunaIntents

/**
 * The step of a partner bridge's setup that tells the user the lock, now on the bridge, is set up
 * further in the partner's own app. Ends with RESULT_OK once read, RESULT_CANCELED when dismissed.
 */
class PartnerIntegrationSetupStepActivity : AppCompatActivity() {

    private var dialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialog = MaterialDialog.Builder(this)
            .title(R.string.dialog_partner_lock_up_setup_additional_title)
            .content(R.string.dialog_partner_lock_up_setup_additional_description)
            .positiveText(R.string.ok)
            .onPositive { _, _ ->
                setResult(RESULT_OK, Intent().putExtra(LunaIntents.LOCK_EXTRAS_KEY, intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)))
                finish()
            }
            .cancelListener { finish() }
            .show()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CAPABILITIES_INPUT = "CAPABILITIES_INPUT"

        @JvmStatic
        fun newIntent(context: Context, lockId: String, capabilitiesInput: CapabilitiesInput): Intent =
            Intent(context, PartnerIntegrationSetupStepActivity::class.java)
                .putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
                .putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)
    }
}
