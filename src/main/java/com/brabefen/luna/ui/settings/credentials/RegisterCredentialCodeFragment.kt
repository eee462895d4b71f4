/*
 * Shows the code entry page of credential registration: a text field and a button, both tied to
 * the shared, activity-scoped RegisterCredentialForUserViewModel. Every text change goes to the
 * view model through setCodeWrapperLiveData. The view model publishes a CodeBtnState on
 * codeWrapperLiveData, and updateCodeButton applies its label and enabled flag. The watcher is
 * attached in onViewCreated after the view model is obtained and removed in onDestroyView.
 * Pressing the button moves the registration nav host to the progress page.
 */
package com.brabefen.luna.ui.settings.credentials

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentCredentialRegisterCodeBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.google.android.material.textfield.TextInputEditText
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RegisterCredentialCodeFragment : BaseFragment() {
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var registerCredentialForUserViewModel: RegisterCredentialForUserViewModel
    private lateinit var codeView: TextInputEditText
    private lateinit var credentialCodeButton: TextView
    private lateinit var credentialCodeButtonContainer: RippleFrameLayout

    /**
     * Lives in the fragment instance rather than the view, so a recreated view is refilled with
     * the last text typed.
     */
    private var codeText: CharSequence? = null

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            codeText = s
            // Sends the full current text after each change, not just the changed range.
            registerCredentialForUserViewModel.setCodeWrapperLiveData(s.toString())
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FragmentCredentialRegisterCodeBinding.inflate(inflater, container, false).apply {
            codeView = registerCredentialCode
            credentialCodeButton = registerCredentialCodeButton
            coordinatorLayout = coordinatorLayoutF
            credentialCodeButtonContainer = registerCredentialCodeButtonContainer
            // Runs before the watcher is attached in onViewCreated, so restoring the text does not
            // reach the view model, which is not yet assigned at this point.
            codeView.setText(codeText)
            credentialCodeButtonContainer.setOnClickListener { onCodeButtonClick(it) }
            return root
        }
    }

    override fun onDestroyView() {
        // The watcher belongs to the fragment and outlives the view; removing it here lets the
        // next onViewCreated attach it to the new field without leaving it on the old one.
        codeView.removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerCredentialForUserViewModel =
            ViewModelProviders.of(requireActivity()).get(RegisterCredentialForUserViewModel::class.java)
        // Must follow the view model assignment above, because the watcher calls into the view
        // model on the first change.
        codeView.addTextChangedListener(textWatcher)
        registerCredentialForUserViewModel.codeWrapperLiveData.observe(viewLifecycleOwner) {
            updateCodeButton(it)
        }
    }

    private fun onCodeButtonClick(view: View) {
        // No arguments go with the navigation; the entered code reached the view model only
        // through the text watcher.
        Navigation.findNavController(requireActivity(), R.id.credential_register_nav_host_fragment).navigate(R.id.credential_register_progress_fragment)
    }

    private fun updateCodeButton(codeBtnState: RegisterCredentialForUserViewModel.Companion.CodeBtnState) {
        val btnText = codeBtnState.btnText
        // btnText is a nullable string resource id; when it is null, the save label is shown.
        credentialCodeButton.setText(btnText ?: R.string.strings_save_cap)
        credentialCodeButton.isEnabled = codeBtnState.btnEnable
        credentialCodeButtonContainer.isEnabled = codeBtnState.btnEnable
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(RegisterCredentialCodeFragment::class.java)
    }
}
