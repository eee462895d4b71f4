/*
 * Shows one numbered intro step with a title, body text, a continue button and an optional skip
 * button, reading every value from the arguments bundle that getInstance builds. onAttach takes
 * the host as the SetupStepButtonAction receiver, and both buttons forward straight to it, so the
 * host decides what continue and skip lead to.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brabefen.luna.databinding.ActivitySetupStepBinding
import com.brabefen.luna.ui.BaseFragment
import java.util.Locale

class SetupStepIntroFragment : BaseFragment() {
    var titleText: String? = null
    var contentText: String? = null
    var positiveButtonText: String? = null
    /**
     * Stays -1 only when the fragment has no arguments; getInstance always sets it.
     */
    var setupStepCount = -1
    var canSkip: Boolean = false
    var isFinalStep: Boolean = false
    lateinit var setupStepButtonAction: SetupStepButtonAction
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement SetupStepButtonAction; any other host makes this cast
        // throw ClassCastException.
        setupStepButtonAction = context as SetupStepButtonAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            titleText = bundle.getString(EXTRA_TITLE_TEXT)
            contentText = bundle.getString(EXTRA_CONTENT_TEXT)
            positiveButtonText = bundle.getString(EXTRA_POSITIVE_BUTTON_TEXT)
            // getInt returns 0 if the key is absent, so a bundle built outside getInstance shows
            // step 0.
            setupStepCount = bundle.getInt(EXTRA_SETUP_STEP_COUNT)
            canSkip = bundle.getBoolean(EXTRA_CAN_SKIP)
            isFinalStep = bundle.getBoolean(EXTRA_IS_FINAL_STEP)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = ActivitySetupStepBinding.inflate(layoutInflater)

        // Formatting with the default locale makes the digits follow the device locale; for
        // example, setupStepCount 3 shows as 3 in an English locale.
        binding.setupStepCount.text = String.format(Locale.getDefault(), "%d", setupStepCount)
        binding.setupTitle.text = titleText
        binding.setupText.text = contentText
        binding.setupButtonContinue.text = positiveButtonText
        // A final step keeps only the title and the continue button, plus the skip button when
        // canSkip is true.
        if (isFinalStep) {
            binding.setupStepCount.visibility = View.GONE
            binding.setupText.visibility = View.GONE
        }

        if (!canSkip) binding.setupButtonSkipRoot.visibility = View.GONE
        binding.setupButtonContinue.setOnClickListener(::onContinueClick)
        // The skip listener is attached even when the row is hidden, but a view set to GONE
        // receives no taps.
        binding.setupButtonSkipRoot.setOnClickListener(::onSkipClick)

        return binding.root
    }

    private fun onContinueClick(view: View) {
        setupStepButtonAction.onContinueClicked()
    }

    private fun onSkipClick(view: View) {
        setupStepButtonAction.onSkipClicked()
    }

    companion object {
        private const val EXTRA_TITLE_TEXT = "SetupStepDoorbellFragment:Title_Text"
        private const val EXTRA_CONTENT_TEXT = "SetupStepDoorbellFragment:Content_Text"
        private const val EXTRA_POSITIVE_BUTTON_TEXT = "SetupStepDoorbellFragment:Positive_Button_Text"
        private const val EXTRA_SETUP_STEP_COUNT = "SetupStepDoorbellFragment:Setup_Step_Count"
        private const val EXTRA_CAN_SKIP = "SetupStepDoorbellFragment:Can_Skip"
        private const val EXTRA_IS_FINAL_STEP = "SetupStepDoorbellFragment:Is_Final_Step"

        /**
         * canSkip defaults to true here, unlike the field's initial false, so callers that omit it
         * get a skip button. Bundle(4) is only an initial capacity, and the bundle grows to hold
         * all six entries.
         */
        fun getInstance(titleText: String?, contentText: String?, positiveButtonText: String?, canSkip: Boolean = true, isFinalStep: Boolean = false, setupStepCount: Int): SetupStepIntroFragment {
            return SetupStepIntroFragment().apply {
                arguments = Bundle(4).apply {
                    putString(EXTRA_TITLE_TEXT, titleText)
                    putString(EXTRA_CONTENT_TEXT, contentText)
                    putString(EXTRA_POSITIVE_BUTTON_TEXT, positiveButtonText)
                    putBoolean(EXTRA_CAN_SKIP, canSkip)
                    putBoolean(EXTRA_IS_FINAL_STEP, isFinalStep)
                    putInt(EXTRA_SETUP_STEP_COUNT, setupStepCount)
                }
            }
        }
    }
}
