/*
 * Runs the screen that edits the master code for the lock id carried in the launch intent. The
 * view model is created through a Hilt creation callback that hands that id to the assisted
 * factory. After that, the activity only sends it two things: the trimmed text when save is
 * clicked and a note when the soft keyboard appears. Every result from viewState goes through
 * renderResult, which toggles the loading view against the editor views and then finishes, refills
 * the field or reports an error. createIntent and createViewModel must use the same extras key
 * string.
 */
package com.brabefen.luna.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.viewmodel.CreationExtras
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityMasterCodeSettingsBinding
import com.brabefen.luna.model.settings.MasterCodeException
import com.brabefen.luna.ui.settings.viewmodel.MasterCodeSettingsViewModel
import com.brabefen.luna.ui.settings.viewmodel.MasterCodeSettingsViewModelFactory
import com.brabefen.luna.utils.EmptyCharSequenceInspector
import com.brabefen.luna.utils.KeyboardUtils
import com.brabefen.luna.utils.OnKeyboardVisibilityListener
import com.brabefen.luna.utils.addKeyboardStateListener
import com.brabefen.luna.utils.viewbinding.ViewBindingLazy
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class MasterCodeSettingActivity: LunaActivityConductor() {

    companion object {

        val LOG: Logger = LoggerFactory.getLogger(MasterCodeSettingActivity::class.java)

        /**
         * A null lockId is stored as a null extra, and getStringExtra in createViewModel then
         * returns null, so the factory receives null.
         */
        @JvmStatic
        fun createIntent(context: Context, lockId: String?): Intent =
            Intent(context, MasterCodeSettingActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
    }

    private val viewModel: MasterCodeSettingsViewModel by viewModels (
        extrasProducer = { viewModelCreationExtras() },
        factoryProducer = null
    )

    private val binding : ActivityMasterCodeSettingsBinding by ViewBindingLazy(ActivityMasterCodeSettingsBinding::class, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.let { activity ->
            setContentView(activity.root)
            activity.headerActionBar.setNavigationOnClickListener(this::onNavigationClick)
            // The binding is passed into onSaveClick so the handler reads the edit text from the
            // same instance that was set as content.
            activity.manageMasterCodeSave.setOnClickListener { view -> onSaveClick(activity, view) }
            // Only the keyboard-shown event reaches the view model; the hidden event is just
            // logged.
            addKeyboardStateListener(
                object : OnKeyboardVisibilityListener {
                    override fun onKeyboardHide() {
                        LOG.info("The soft keyboard disappeared")
                    }
                    override fun onKeyboardShow() {
                        LOG.info("The soft keyboard appeared")
                        viewModel.onKeyboardShowAction()
                    }
                }
            )
        }
        // The activity is the lifecycle owner for this observer.
        viewModel.viewState.observe(this, this::renderResult)
    }

    /**
     * Hilt calls the lambda with the assisted factory only when it actually creates a new view
     * model instance.
     */
    private fun viewModelCreationExtras(): CreationExtras =
        defaultViewModelCreationExtras.withCreationCallback<MasterCodeSettingsViewModelFactory> { factory ->
            createViewModel(factory)
        }

    private fun createViewModel(factory: MasterCodeSettingsViewModelFactory): MasterCodeSettingsViewModel =
        factory.create(intent.getStringExtra("com.brabefen.lock_extras_key"))

    private fun onNavigationClick(view :View?) {
        finish()
    }

    private fun onSaveClick(binding: ActivityMasterCodeSettingsBinding, view: View?) {
        // Surrounding whitespace is dropped, so "  1234 " is sent as "1234" and a blank field is
        // sent as "".
        val masterCode = binding.masterCodeEditText.text.toString().trim()
        viewModel.clickEditAction(masterCode)
    }

    private fun renderResult(result: ViewModelResult<MasterCodeSettingsViewModel.ViewState>) {
        when (result) {
            is ViewModelResult.Processing -> {
                // The keyboard is hidden and the field and save button disappear while processing,
                // so no new input or save click can be made until a result arrives.
                showLoading()
                hideEditorViews()
            }

            is ViewModelResult.Success -> {
                hideLoading()
                renderSuccess(result)
            }

            is ViewModelResult.Failure -> {
                // The loading view is hidden before either branch, so it is gone whether the
                // screen closes or the editor returns.
                hideLoading()
                // A failure with suplErrCode CLOSE_SCREEN closes the screen. Any other failure
                // brings the editor back for another try.
                if (result.suplErrCode == MasterCodeSettingsViewModel.CLOSE_SCREEN) {
                    finish()
                } else {
                    showEditorViews()
                }

                // The cause is reported in both branches, including right after finish().
                when (val cause = result.cause) {
                    is MasterCodeException.MasterCodeScopeLengthException -> {
                        // The minimum and maximum are formatted as strings and fill the resource's
                        // placeholders in that order; min 4 and max 8 give the arguments "4" and
                        // "8".
                        val message: String
                        getString(R.string.master_code_scope_length_error).let { errorTxt ->
                            message = String.format(errorTxt,
                                cause.pinLengthMin.toString(),
                                cause.pinLengthMax.toString()
                            )
                        }
                        showErrorDialog(message)
                    }

                    is MasterCodeException.MasterCodeLengthException -> {
                        val message: String
                        getString(R.string.master_code_length_error).let { errorTxt ->
                            message = String.format(errorTxt,
                                cause.pinLength.toString()
                            )
                        }
                        showErrorDialog(message)
                    }

                    else -> {
                        // Any other cause, including a null one, falls back to the general message
                        // shown as a long toast.
                        getString(R.string.error_message_general).let { errorTxt ->
                            EmptyCharSequenceInspector.invoke(errorTxt)
                            Toast.makeText(this, errorTxt, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    private fun showErrorDialog(content: String) {
        // The dialog has a single OK button and no click handler is attached here.
        MaterialDialog.Builder(this)
            .title(R.string.error_dialog_title)
            .content(content)
            .positiveText(R.string.button_text_ok)
            .show()
    }


    private fun renderSuccess(result: ViewModelResult.Success<MasterCodeSettingsViewModel.ViewState>) {
        when (val data = result.value) {
            is MasterCodeSettingsViewModel.ViewState.SetMasterCodeSucceed -> {
                finish()
            }

            is MasterCodeSettingsViewModel.ViewState.MasterCodeViewStateData -> {
                // The field gets the stored code, and the cursor goes to its end, so "1234" gives
                // setSelection(4). The maximum length is capped before the editor is shown again.
                binding.masterCodeEditText.let { editTxt ->
                    editTxt.setText(data.masterCode)
                    editTxt.setSelection(data.masterCode.length)
                    setPinLengthFilter(data.pinLengthMax)
                    showEditorViews()
                }
            }

            is MasterCodeSettingsViewModel.ViewState.ShowKeyBoard -> {
                // Sent when the view model handles onKeyboardShowAction; the keyboard is requested
                // for the code field.
                binding.masterCodeEditText.let { editTxt ->
                    KeyboardUtils.showKeyboard(editTxt)
                }
            }

            is MasterCodeSettingsViewModel.ViewState.ShowDone -> {
                // Nothing in this activity sets the save button label back after this.
                binding.manageMasterCodeSave.text = getString(R.string.done)
            }

        }

    }

    private fun hideLoading() {
        binding.loadingMasterCodeView.isVisible = false
    }

    private fun hideEditorViews() {
        binding.apply {
            manageMasterCodeSave.isVisible = false
            masterCodeEditText.isVisible = false
            managePinTitle.isVisible = false
        }
    }

    private fun setPinLengthFilter(pinLength: Int) {
        // Assigns a new one-element array, replacing any filters set earlier, such as ones from
        // the layout; with pinLength 6, typing stops after 6 characters.
        binding.masterCodeEditText.filters = arrayOf(InputFilter.LengthFilter(pinLength))
    }

    private fun showLoading() {
        // Hides the keyboard before the loading view is shown.
        KeyboardUtils.hideKeyboard(this)
        binding.loadingMasterCodeView.isVisible = true
    }

    /**
     * Shows the same three views that hideEditorViews hides, so the two must stay in step.
     */
    private fun showEditorViews() {
        binding.apply {
            managePinTitle.isVisible = true
            masterCodeEditText.isVisible = true
            manageMasterCodeSave.isVisible = true
        }
    }
}
