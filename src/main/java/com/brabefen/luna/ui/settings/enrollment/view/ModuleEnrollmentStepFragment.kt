package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentModuleEnrollmentStepBinding
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel

/**
 * A step of the module enrollment screen: the module's image for the step's [state] (when
 * [showsImage]), a text and up to three buttons. The step hands the one that follows to the
 * screen's [enrollmentViewModel].
 */
abstract class ModuleEnrollmentStepFragment : Fragment() {

    protected val enrollmentViewModel: EnrollmentBaseViewModel by activityViewModels()
    protected lateinit var binding: FragmentModuleEnrollmentStepBinding

    /** The state this step was opened with. */
    protected abstract val state: ModuleConfigViewState
    protected open val showsImage = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentModuleEnrollmentStepBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (showsImage && savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.module_step_image_container, ModuleImageFragment.newInstance(state))
                .commit()
        }
        showStep()
    }

    /** Fills the step's text and buttons. */
    protected abstract fun showStep()

    protected fun showText(@StringRes text: Int) = binding.moduleStepText.setText(text)

    protected fun showButton(button: Button, @StringRes label: Int, onClick: () -> Unit) {
        button.setText(label)
        button.visibility = View.VISIBLE
        button.setOnClickListener { onClick() }
    }

    /** Shows the step as busy: a progress bar and no buttons. */
    protected fun showProgress(busy: Boolean) {
        binding.moduleStepProgress.visibility = if (busy) View.VISIBLE else View.GONE
        listOf(binding.moduleStepPrimaryButton, binding.moduleStepSecondaryButton, binding.moduleStepTertiaryButton)
            .forEach { it.isEnabled = !busy }
    }
}
