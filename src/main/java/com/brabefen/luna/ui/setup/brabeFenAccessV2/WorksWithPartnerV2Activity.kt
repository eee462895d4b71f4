/*
 * Receives the return from a partner's authorization and routes it. onCreate reads the pending
 * partner id, loads that partner asynchronously and only then, in showPartner, stores the partner
 * the view model's factory needs. A key-service result is handed to its own activity, which
 * replaces this one. Otherwise the partner nav graph is shown and, on first start only, the
 * linking code and then the generic result are passed to the view model. A missing id or a failed
 * load closes with a toast.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityWorksWithPartnerV2Binding
import com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner
import com.brabefen.luna.ui.setup.PartnersRepository
import com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon.KeyByAmazonPartnerActivity
import com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon.SetupResultByAmazon
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.findNavControllerCompat
import com.brabefen.luna.utils.viewbinding.ViewBindingLazy
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The partner ("works with") screen, opened by the return from a partner's authorization: a generic result (whether
 * the authorization completed), the result of the key service's setup, or the voice assistant's linking code. The
 * return names no partner, so the partner is the one whose authorization page was opened last.
 */
@AndroidEntryPoint
class WorksWithPartnerV2Activity : AppCompatActivity() {

    /**
     * Each factory below puts one kind of result under its own key. showPartner checks the
     * key-service result first and leaves if it finds one, then the voice assistant's code, then
     * the generic result.
     */
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(WorksWithPartnerV2Activity::class.java.simpleName)
        private const val EXTRA_OAUTH_RESULT = "com.brabefen.luna.works_with_partner.oauth_result"
        private const val EXTRA_AMAZON_RESULT = "com.brabefen.luna.works_with_partner.amazon_result"
        private const val EXTRA_ALEXA_RESULT = "com.brabefen.luna.works_with_partner.alexa_result"

        fun newIntent(context: Context, completedOauth: Boolean): Intent =
            Intent(context, WorksWithPartnerV2Activity::class.java)
                .putExtra(EXTRA_OAUTH_RESULT, GenericBrabeFenOauthPartnerResult(completedOauth))

        fun newIntentByAmazon(context: Context, setupResultByAmazon: SetupResultByAmazon): Intent =
            Intent(context, WorksWithPartnerV2Activity::class.java)
                .putExtra(EXTRA_AMAZON_RESULT, setupResultByAmazon)

        fun newIntentByAmazonAlexa(context: Context, code: String): Intent =
            Intent(context, WorksWithPartnerV2Activity::class.java)
                .putExtra(EXTRA_ALEXA_RESULT, AmazonAlexaOauthPartnerResult(code))
    }

    @Inject
    lateinit var partnersRepository: PartnersRepository

    private val binding by ViewBindingLazy(ActivityWorksWithPartnerV2Binding::class, this)

    /**
     * Null until the partner loads. The view model's factory dereferences it with !!, so viewModel
     * must not be touched before showPartner sets this field.
     */
    private var partner: BrabeFenAccessPartner? = null

    private val viewModel: WorksWithPartnerViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WorksWithPartnerViewModelFactory> {
                // Runs on the first access of viewModel, which happens in showPartner after
                // partner is set.
                it.create(partner!!, partner!!.id)
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.worksWithPartnerToolbar.setMenuClickListener { finish() }

        // The intent names no partner, so the id comes from what the view model stored when the
        // authorization page was opened. With none stored, there is nothing to return to.
        val partnerId = WorksWithPartnerViewModel.pendingPartnerId(this)
        if (partnerId == null) {
            logger.warn("No partner setup to return to")
            closeWithError()
            return
        }
        // The load runs in lifecycleScope, so it is dropped if the activity is destroyed first.
        // firstStart comes from savedInstanceState, so a re-created activity does not hand the
        // same result to the view model twice.
        lifecycleScope.launch {
            when (val result = partnersRepository.getPartner(partnerId)) {
                is AuResult.Success -> showPartner(result.value, savedInstanceState == null)
                is AuResult.Failure -> closeWithError()
            }
        }
    }

    private fun showPartner(partner: BrabeFenAccessPartner, firstStart: Boolean) {
        // Must come before any use of viewModel below, because its factory reads this field.
        this.partner = partner
        binding.worksWithPartnerToolbar.setTitle(partner.name)

        val amazonResult = intent.getParcelableExtra<SetupResultByAmazon>(EXTRA_AMAZON_RESULT)
        if (amazonResult != null) {
            // The key service's setup has its own result screen.
            startActivity(KeyByAmazonPartnerActivity.newIntent(this, partner, amazonResult))
            finish()
            return
        }

        // Only a cancel the user confirmed ends the activity here; other events and failures are
        // ignored by this observer.
        viewModel.viewModelEventObservable.observe(this) { result ->
            val event = (result as? ViewModelResult.Success)?.value
            if (event is WorksWithPartnerEvent.Canceled && event.verifiedToCancelByUser) finish()
        }
        findNavControllerCompat(binding.worksWithPartnerNavHost.id).setGraph(R.navigation.nav_works_with_partner_v2)
        // The screen is up before the result is handed on, so that it sees each of the events that follow.
        supportFragmentManager.findFragmentById(binding.worksWithPartnerNavHost.id)?.childFragmentManager?.executePendingTransactions()
        // Both results may be handed on in one start; the voice assistant's code goes first.
        if (firstStart) {
            intent.getParcelableExtra<AmazonAlexaOauthPartnerResult>(EXTRA_ALEXA_RESULT)?.let { viewModel.linkToAlexa(it.code) }
            intent.getParcelableExtra<GenericBrabeFenOauthPartnerResult>(EXTRA_OAUTH_RESULT)?.let {
                viewModel.onOAuthResult(it.completedOauth)
            }
        }
    }

    /**
     * Shared by the missing-id and failed-load cases, so both end the same way: a long toast, then
     * finish.
     */
    private fun closeWithError() {
        Toast.makeText(this, R.string.error_generic_message, Toast.LENGTH_LONG).show()
        finish()
    }
}
