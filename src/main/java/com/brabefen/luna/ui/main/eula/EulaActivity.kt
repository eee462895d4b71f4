package com.brabefen.luna.ui.main.eula

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.ui.firstRun.signUpFlow.EulaFragment
import com.brabefen.luna.ui.firstRun.signUpFlow.OnEulaAcceptedListener
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.slf4j.LoggerFactory

/**
 * Shows the licence agreement for the user to accept. With callbackResult the acceptance (and the
 * marketing choice) goes back to the caller, which reports it; otherwise it is reported here.
 */
@AndroidEntryPoint
class EulaActivity : AppCompatActivity(), OnEulaAcceptedListener {

    private var reporting: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, EulaFragment.newInstance(intent.extras ?: Bundle()))
                .commit()
        }
    }

    override fun onEulaAccepted(acceptOffers: Boolean) {
        if (intent.getBooleanExtra(EulaFragment.CALLBACK_RESULT, false)) {
            setResult(RESULT_OK, Intent().putExtra(MARKETING_RESULT, acceptOffers))
            finish()
            return
        }
        reporting = BrabeFenAPIClient.updateEulaStatus(true, acceptOffers)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ finish() }, { logger.error("Could not report the accepted licence", it) })
    }

    override fun onDestroy() {
        reporting?.dispose()
        super.onDestroy()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(EulaActivity::class.java)

        /** Extra of the result: whether the user accepted marketing offers. */
        const val MARKETING_RESULT = "marketingIdentifier"

        @JvmStatic
        fun createIntent(
            context: Context,
            isUpdate: Boolean,
            enableMarketing: Boolean,
            alwaysShowAcceptOffers: Boolean,
            callbackResult: Boolean,
        ): Intent = Intent(context, EulaActivity::class.java).putExtras(
            bundleOf(
                EulaFragment.IS_UPDATE to isUpdate,
                EulaFragment.ENABLE_MARKETING to enableMarketing,
                EulaFragment.ALWAYS_SHOW_ACCEPT_OFFSETS to alwaysShowAcceptOffers,
                EulaFragment.CALLBACK_RESULT to callbackResult,
            )
        )
    }
}
