/*
 * Shows an error title and message taken from its arguments and reports the continue tap to a
 * listener. The listener is the one given to newInstance or, failing that, the parent fragment
 * when it implements the interface.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brabefen.luna.databinding.FragmentErrorInfoBinding

/** An error's title and message with a continue button, which tells the [OnErrorFragmentContinueClickListener]. */
class ErrorInfoFragment : Fragment() {

    interface OnErrorFragmentContinueClickListener {
        fun onContinueButtonClicked()
    }

    /**
     * Held in a field, not in the arguments, so it is null again after the system recreates the
     * fragment; the parent fragment fallback is then the only way the tap reaches anyone.
     */
    private var listener: OnErrorFragmentContinueClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentErrorInfoBinding.inflate(inflater, container, false)
        binding.errorTitle.text = arguments?.getString(TITLE)
        binding.errorMessage.text = arguments?.getString(MESSAGE)
        // With neither a listener nor a listening parent the tap does nothing, and the fragment
        // stays shown.
        binding.continueButton.setOnClickListener {
            (listener ?: parentFragment as? OnErrorFragmentContinueClickListener)?.onContinueButtonClicked()
        }
        return binding.root
    }

    companion object {
        /**
         * Keys shared by newInstance, which writes them, and onCreateView, which reads them; a
         * null title or message is stored and shows as empty text.
         */
        private const val TITLE = "title"
        private const val MESSAGE = "errorMessage"

        @JvmStatic
        fun newInstance(
            onContinueButtonClickCallback: OnErrorFragmentContinueClickListener,
            title: String?,
            errorMessage: String?
        ) = ErrorInfoFragment().apply {
            listener = onContinueButtonClickCallback
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, errorMessage)
            }
        }
    }
}
