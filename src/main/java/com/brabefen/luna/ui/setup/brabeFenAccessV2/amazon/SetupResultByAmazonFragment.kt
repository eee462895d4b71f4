/*
 * Shows the last screen of a partner setup flow, where the outcome arrives through navigation
 * args, and returns the user's choice to the host activity as a result code. The screen stays
 * hidden until the shared view model emits a partner view-state or cancel event. The outcome is
 * then read from the args, and the views, texts and primary button handler are set to match it.
 * Every button path ends in finishWithResult, which sets the activity result before navigating up
 * or finishing.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentSetupResultByAmazonBinding
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerEvent
import com.brabefen.luna.utils.launchPlayStoreWithAppPackage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SetupResultByAmazonFragment : BrabeFenAccessV2SetupBaseFragment() {
    /**
     * Result codes for Activity.setResult, chosen apart from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so the caller can tell each exit path apart.
     */
    companion object {
        const val RESULT_SETUP_COMPLETED_SUCCESSFULLY = 1
        const val RESULT_SETUP_COMPLETED_SUCCESSFULLY_REDIRECTED_TO_APP = 2
        const val RESULT_SETUP_FAILED_TRY_AGAIN = 3
    }

    lateinit var mViewBinding: FragmentSetupResultByAmazonBinding

    /**
     * Assigned only when a PartnerViewState or Canceled event arrives; renderResultState reads it,
     * so rendering before such an event throws UninitializedPropertyAccessException.
     */
    lateinit var mCurrentResultState: SetupResultByAmazon

    fun onInstallClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // launch play store
        launchPlayStore()
        // Reports the redirect (2) after the store launch is started, then leaves the screen.
        finishWithResult(RESULT_SETUP_COMPLETED_SUCCESSFULLY_REDIRECTED_TO_APP)
    }

    fun onTryAgainClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Logs the action in the view model before returning code 3, so the caller can restart the
        // setup.
        mViewModel.singleActionClick("try-again-by-amazon")
        finishWithResult(RESULT_SETUP_FAILED_TRY_AGAIN)
    }

    fun onFailedTryAgainClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        mViewModel.singleActionClick("try-again-by-amazon")
        finishWithResult(RESULT_SETUP_FAILED_TRY_AGAIN)
    }

    private fun finishWithResult(resultCode: Int) {
        // The result must be set before leaving, because a finished activity delivers whatever
        // result was set last.
        requireActivity().setResult(resultCode)

        // navigateUp returns false when there is no destination to pop back to, for example when
        // this screen is the start destination.
        if (!findNavController().navigateUp()) {
            // If not in nav stack then finish activity directly
            requireActivity().finish()
        }
    }

    fun onCancelClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Cancels the OAuth setup in the view model with the given flag and reason, then closes
        // with RESULT_CANCELED (0).
        mViewModel.cancelOAuthSetup(true, "exit-by-amazon_user")
        finishWithResult(Activity.RESULT_CANCELED)
    }

    fun onDoneClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        finishWithResult(RESULT_SETUP_COMPLETED_SUCCESSFULLY)
    }

    private fun handleViewModelResult(result: ViewModelResult<*>) {
        // Only a Success holding one of three event types changes the screen; Processing and every
        // other result are ignored.
        when (result) {
            is ViewModelResult.Processing -> {
                // nothing to do
            }
            is ViewModelResult.Success<*> -> {
                val event = result.value

                when (event) {
                    is WorksWithPartnerEvent.PartnerViewState -> {
                        // Evaluate the new state from the navigation args
                        mCurrentResultState = mSafeArgs.setupResultByAmazon
                        renderResultState()
                    }
                    is WorksWithPartnerEvent.Follow -> {
                        // use system custom tabs

                        val pageIntent = CustomTabsIntent.Builder().build()
                        // Opens the event's URL in a custom tab over the activity; the held state
                        // is not touched, so the screen stays as rendered.
                        pageIntent.launchUrl(requireActivity(), Uri.parse(event.url))
                    }
                    is WorksWithPartnerEvent.Canceled -> {
                        // copy of the args' result, marked as canceled
                        mCurrentResultState = mSafeArgs.setupResultByAmazon.copy("canceled")
                        renderResultState()
                    }
                }
            }
            else -> {
                // failure and others are not our concern here
            }
        }
    }

    fun renderResultState() {
        // Undoes the GONE set in onViewCreated, so nothing is shown before an outcome is known.
        mViewBinding.root.visibility = View.VISIBLE

        // Each branch sets the visibility of all eight views, so a repeated render fully
        // overwrites the one before it.
        when (mCurrentResultState.getResultEnum()) {
            SetupResultByAmazon.ResultEnum.SUCCEEDED_BY_AMAZON -> {
                mViewBinding.hero.visibility = View.VISIBLE
                mViewBinding.heroOverlay.visibility = View.VISIBLE
                // INVISIBLE keeps the error view's space in the layout, while GONE, used for the
                // subtitle in other branches, collapses it.
                mViewBinding.error.visibility = View.INVISIBLE
                mViewBinding.subtitle.visibility = View.VISIBLE
                mViewBinding.description.visibility = View.VISIBLE
                mViewBinding.description.text = getString(
                    R.string.setup_success_by_amazon_description,
                    mSafeArgs.partner.name
                )
                mViewBinding.primaryActionButton.visibility = View.VISIBLE
                mViewBinding.primaryActionButton.text = getString(
                    R.string.setup_success_by_amazon_cta,
                    mSafeArgs.partner.name
                )
                // The primary button is rebound on every render; on success it starts the store
                // and exits with code 2.
                mViewBinding.primaryActionButton.setOnClickListener {
                    onInstallClicked(it)
                }
                // Success offers only done (tertiary), not cancel (secondary).
                mViewBinding.secondaryActionButton.visibility = View.INVISIBLE
                mViewBinding.tertiaryActionButton.visibility = View.VISIBLE
            }
            SetupResultByAmazon.ResultEnum.CANCELED_BY_AMAZON -> {
                mViewBinding.hero.visibility = View.VISIBLE
                mViewBinding.heroOverlay.visibility = View.VISIBLE
                mViewBinding.error.visibility = View.INVISIBLE
                mViewBinding.subtitle.visibility = View.GONE
                mViewBinding.description.visibility = View.VISIBLE
                mViewBinding.description.text = getString(
                    R.string.setup_canceled_by_amazon_description,
                    mSafeArgs.partner.name
                )
                mViewBinding.primaryActionButton.visibility = View.VISIBLE
                mViewBinding.primaryActionButton.text = getString(R.string.general_btn_try_again)
                mViewBinding.primaryActionButton.setOnClickListener {
                    onTryAgainClicked(it)
                }
                // Canceled and failed outcomes offer cancel instead of done.
                mViewBinding.secondaryActionButton.visibility = View.VISIBLE
                mViewBinding.tertiaryActionButton.visibility = View.INVISIBLE
            }
            SetupResultByAmazon.ResultEnum.FAILED_BY_AMAZON -> {
                // A failure swaps the hero images for the error view.
                mViewBinding.hero.visibility = View.INVISIBLE
                mViewBinding.heroOverlay.visibility = View.INVISIBLE
                mViewBinding.error.visibility = View.VISIBLE
                mViewBinding.subtitle.visibility = View.GONE
                mViewBinding.description.visibility = View.VISIBLE
                mViewBinding.description.text = getString(
                    R.string.setup_failed_by_amazon_description,
                    mSafeArgs.partner.name
                )
                mViewBinding.primaryActionButton.visibility = View.VISIBLE
                mViewBinding.primaryActionButton.text = getString(R.string.general_btn_try_again)
                mViewBinding.primaryActionButton.setOnClickListener {
                    onFailedTryAgainClicked(it)
                }
                mViewBinding.secondaryActionButton.visibility = View.VISIBLE
                mViewBinding.tertiaryActionButton.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class is still called for its own setup, but its returned view is ignored in
        // favour of the binding root.
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToParent is false because the fragment manager attaches the returned view itself.
        mViewBinding = FragmentSetupResultByAmazonBinding.inflate(inflater, container, false)
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These two handlers are set once here and never rebound, unlike the primary button.
        mViewBinding.secondaryActionButton.setOnClickListener {
            onCancelClicked(it)
        }
        mViewBinding.tertiaryActionButton.setOnClickListener {
            onDoneClicked(it)
        }

        mViewBinding.root.visibility = View.GONE

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // binding is not touched after that.
        mViewModel.viewModelEventObservable.observe(viewLifecycleOwner) {
            handleViewModelResult(it)
        }
    }

    fun launchPlayStore() {
        // Reads the package name straight from the args, not from mCurrentResultState.
        requireActivity().launchPlayStoreWithAppPackage(mSafeArgs.setupResultByAmazon.appPackageName)
    }
}
