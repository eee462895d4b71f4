/*
 * Hosts the Amazon key setup navigation graph and shows the Amazon completion result in the
 * toolbar's colour and icon. newIntent packs the partner and the setup result into extras.
 * onCreate reads them back through navArgs, passes the same bundle to the graph's start
 * destination and starts observing view model events. Those events drive handleResult and closing
 * the activity.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

import base.LunaBaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.navigation.navArgs

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityKeyByAmazonBinding
import com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerEvent
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerViewModel
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerViewModelFactory
import com.brabefen.luna.utils.exhaustive
import com.brabefen.luna.utils.findNavControllerCompat
import com.brabefen.luna.utils.viewbinding.ViewBindingLazy
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

import org.slf4j.LoggerFactory

@AndroidEntryPoint
class KeyByAmazonPartnerActivity : LunaBaseActivity() {

    /**
     * This is resolved lazily and first used by setContentView in onCreate, so it must not be read
     * before onCreate runs.
     */
    private val binding by ViewBindingLazy(ActivityKeyByAmazonBinding::class, this)
    /**
     * These are parsed from the intent extras, so the activity has to be started with the intent
     * built by newIntent.
     */
    private val args by navArgs<BaseByAmazonFragmentArgs>()

    /**
     * ViewModel created through the assisted factory with the partner from the arguments
     */
    private val viewModel: WorksWithPartnerViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WorksWithPartnerViewModelFactory> {
                // The activity's ViewModelStore is also used by the fragments' activityViewModels,
                // so the fragments share this instance.
                it.create(args.partner, args.partner.id)
            }
        }
    )

    companion object {
        private val logger = LoggerFactory.getLogger(KeyByAmazonPartnerActivity::class.java.simpleName)

        // Builds the launch intent. The partner and result are stored as BaseByAmazonFragmentArgs
        // so that navArgs can read them back unchanged.
        fun newIntent(
            context: Context,
            partner: BrabeFenAccessPartner,
            setupResultByAmazon: SetupResultByAmazon
        ): Intent =
            Intent(context, KeyByAmazonPartnerActivity::class.java).apply {
                val args = BaseByAmazonFragmentArgs.Builder(
                    partner, setupResultByAmazon
                ).build()
                putExtras(args.toBundle())
            }
    }

    /**
     * The result code is set before leaving so that the caller receives RESULT_CANCELED.
     */
    private fun closeWithCanceled() {
        setResult(Activity.RESULT_CANCELED)
        onPerformBackPress()
    }

    /**
     * Handles the [ViewModelResult] returned by the [WorksWithPartnerViewModel].
     */
    private fun onViewModelResult(result: ViewModelResult<WorksWithPartnerEvent>) {
        // Only Success results change the screen. Every branch of this when is spelled out so that
        // exhaustive can check it.
        when (result) {
            is ViewModelResult.Processing, is ViewModelResult.Failure -> {}
            is ViewModelResult.Success -> {
                when (result.value) {
                    is WorksWithPartnerEvent.PartnerViewState -> {
                        onPartnerViewState(result.value)
                        // The result passed in at launch is applied again each time a view state
                        // arrives.
                        val setupResultByAmazon = args.setupResultByAmazon
                        handleResult(setupResultByAmazon)
                    }
                    is WorksWithPartnerEvent.Canceled -> {
                        // Only completion is replaced, and error, state and appPackageName are
                        // kept. Because completion becomes "canceled", getResultEnum returns
                        // CANCELED_BY_AMAZON, so the toolbar gets the success styling.
                        handleResult(args.setupResultByAmazon.copy(completion = SetupResultByAmazon.CANCELED))
                    }
                    is WorksWithPartnerEvent.Follow -> {
                        // The activity closes without setting a result code here.
                        finish()
                    }
                    else -> {}
                }

            }
        }.exhaustive
    }

    private fun onPartnerViewState(viewState: WorksWithPartnerEvent.PartnerViewState) {

    }

    private fun handleResult(setupResultByAmazon: SetupResultByAmazon) {
        // Succeeded and canceled results share the success styling, and only a failed result gets
        // the error styling.
        when(setupResultByAmazon.getResultEnum()) {
            SetupResultByAmazon.ResultEnum.SUCCEEDED_BY_AMAZON,
            SetupResultByAmazon.ResultEnum.CANCELED_BY_AMAZON -> showSuccessToolbar()
            SetupResultByAmazon.ResultEnum.FAILED_BY_AMAZON -> showFailureToolbar()
        }.exhaustive
    }

    private fun showSuccessToolbar() {
        binding.orchestraToolbar.setTitleColor(getColor(R.color.orca))
        binding.orchestraToolbar.setRightIcon(getDrawable(R.drawable.ic_check))
    }

    private fun showFailureToolbar() {
        binding.orchestraToolbar.setTitleColor(getColor(R.color.errorRed))
        binding.orchestraToolbar.setRightIcon(getDrawable(R.drawable.ic_x))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be attached before the fragment container can be found for its
        // NavController.
        setContentView(binding.root)

        val navController = findNavControllerCompat(binding.fragmentContainer.id)
        // The launch arguments are passed as the start destination's arguments, so the fragments
        // read the same values through mSafeArgs.
        navController.setGraph(R.navigation.nav_keybyamazon_partner, args.toBundle())

        binding.orchestraToolbar.setTitle(args.partner.name)
        binding.orchestraToolbar.showRightMenuIcon()
        binding.orchestraToolbar.hideRightMenuIcon()
        // Any tap on the toolbar menu closes with a canceled result.
        binding.orchestraToolbar.setMenuClickListener {
            closeWithCanceled()
        }

        // The observer is tied to this activity's lifecycle, so events are delivered only while
        // the activity is started.
        viewModel.viewModelEventObservable
            .observe(this, {
                onViewModelResult(it)
            })
    }
}
