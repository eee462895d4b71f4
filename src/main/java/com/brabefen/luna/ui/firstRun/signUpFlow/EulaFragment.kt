/*
 * Shows the license acceptance step of the sign-up flow and reports the user's marketing choice to
 * the host activity when the agree button is tapped. Flags from the arguments bundle are read
 * lazily and, together with the build flavor, decide the heading text, which branded policy links
 * are shown and whether the offers checkbox is visible. The agree button stays disabled until the
 * policy checkbox is checked.
 */
package com.brabefen.luna.ui.firstRun.signUpFlow

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls.EULA
import com.brabefen.luna.constants.Urls.PRIVACY_POLICY
import com.brabefen.luna.constants.Urls.TERM_OF_SERVICE
import com.brabefen.luna.databinding.FragmentEulaBinding
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.utils.FlavorType
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class EulaFragment : Fragment() {

    /**
     * Filled by Hilt and used only in onCreateView to build the policy links.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    companion object {
        const val MARKETING = "marketing"
        /**
         * Arguments keys read by the lazy flags below.
         */
        const val IS_UPDATE = "isUpdate"
        const val ALWAYS_SHOW_ACCEPT_OFFSETS = "alwaysShowAcceptOffers"
        const val ENABLE_MARKETING = "enableMarketing"
        const val CALLBACK_RESULT = "callbackResult"

        @JvmStatic
        fun newInstance(bundle: Bundle) =
            EulaFragment().apply {
                arguments = bundle
            }
    }

    private lateinit var binding: FragmentEulaBinding
    private var eulaAcceptedListener: OnEulaAcceptedListener? = null
    /**
     * False when there are no arguments or the key is absent.
     */
    private val isUpdate by lazy {
        arguments?.getBoolean(IS_UPDATE, false) ?: false
    }
    /**
     * Nullable: null only when arguments is null, and true when the key is absent. The `== true`
     * check in shouldShowAcceptOffers treats null as false.
     */
    private val alwaysShowOffers by lazy {
        arguments?.getBoolean(ALWAYS_SHOW_ACCEPT_OFFSETS, true)
    }
    private val marketingEnabled by lazy {
        arguments?.getBoolean(ENABLE_MARKETING, true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set only when the host activity implements the interface. Otherwise the agree button
        // does nothing when tapped.
        if (activity is OnEulaAcceptedListener) {
            eulaAcceptedListener = activity as OnEulaAcceptedListener?
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        this.binding = FragmentEulaBinding.inflate(inflater)

        if (isUpdate) {
            binding.eulaLetsSetupTextView.setText(getString(R.string.sign_up_wallet_new_eula_details))
            binding.eulaLetsSetupTextView.gravity = Gravity.START
            // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            binding.eulaLetsSetupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.eula_title_size))
        }

        // The checkbox listener below is the only place that enables the button again.
        binding.eulaIAgreeButton.isEnabled = false

        // The chosen string is parsed as HTML into link spans. GATEMAN fills two URL slots. The
        // three China-related flavors fill privacy policy, terms and EULA. Every other flavor
        // fills all three slots with the privacy policy URL.
        binding.privacyPolicyTextView.text = HtmlCompat.fromHtml(
            when (BuildConfig.FLAVOR_TYPE) {
                FlavorType.GATEMAN -> getString(
                    R.string.sign_up_wallet_eula_accept_gateman,
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY),
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY)
                )
                FlavorType.YALE_CHINA,
                FlavorType.PANPAN,
                FlavorType.GATEMAN_CHINA -> getString(R.string.sign_up_wallet_eula_accept,
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY),
                    brandedUrlCreator.getBrandedUri(TERM_OF_SERVICE),
                    brandedUrlCreator.getBrandedUri(EULA))
                else -> getString(
                    R.string.sign_up_wallet_eula_accept,
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY),
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY),
                    brandedUrlCreator.getBrandedUri(PRIVACY_POLICY)
                )
            },
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        binding.privacyPolicyTextView.isClickable = true
        // Without a LinkMovementMethod, taps on the link spans would not open them.
        binding.privacyPolicyTextView.movementMethod = LinkMovementMethod.getInstance()
        binding.privacyPolicyCheckBox.setOnCheckedChangeListener { _, isChecked ->
            binding.eulaIAgreeButton.isEnabled = isChecked
        }
        binding.eulaIAgreeButton.setOnClickListener {
            if (eulaAcceptedListener != null) {
                // The argument is true when the offers box is checked or when the offers box is
                // hidden. For example, on YALE_CHINA the box is hidden, so true is passed.
                eulaAcceptedListener!!.onEulaAccepted(
                    (binding.acceptOffersCheckBox.isChecked || !shouldShowAcceptOffers())
                )
            }
        }
        if (shouldShowAcceptOffers()) {
            binding.acceptOffersCheckBox.visibility = View.VISIBLE
            binding.acceptOffersTextView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE, so the offers row keeps its space in the layout.
            binding.acceptOffersCheckBox.visibility = View.INVISIBLE
            binding.acceptOffersTextView.visibility = View.INVISIBLE
        }
        return binding.root
    }

    private fun shouldShowAcceptOffers(): Boolean {
        // The three China-related flavors never show offers, whatever the arguments say. Otherwise
        // one true source is enough. For example, arguments without the ALWAYS_SHOW_ACCEPT_OFFSETS
        // key default to true, so the offers are shown.
        return when (BuildConfig.FLAVOR_TYPE) {
            FlavorType.YALE_CHINA,
            FlavorType.PANPAN,
            FlavorType.GATEMAN_CHINA -> false
            else -> {
                alwaysShowOffers == true || AppFeaturesModel.isMarketingOptIn() || marketingEnabled == true
            }
        }
    }
}
