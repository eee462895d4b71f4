/*
 * Shows the device and module image for one step of module configuration, chosen by a state passed
 * in the fragment arguments. After the view is inflated into a binding, onViewCreated reads that
 * state and observes the device resource for its lock id, tied to the view lifecycle. A successful
 * result shows the image views and loads the state's image URL with Glide. A failure or a missing
 * state shows the placeholder instead, and the ModuleEnrollmentInstruction state uses the success
 * check image view in place of the device image.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentModuleImageBinding
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Fragment to hold the device + module image.
 *
 * The ViewModel is created through its [DeviceResourceViewModelFactory] via withCreationCallback.
 */
@AndroidEntryPoint
class ModuleImageFragment : Fragment() {

    /**
     * Set in onCreateView; every visibility helper reads it, so calling them before the view is
     * inflated throws UninitializedPropertyAccessException.
     */
    lateinit var mBinding: FragmentModuleImageBinding

    /**
     * Read from the arguments in onViewCreated; stays null if the arguments lack the key, which
     * sends observeResource straight to showPlaceholder.
     */
    private var viewState: ModuleConfigViewState? = null

    /**
     * Created lazily on first access in observeResource; Hilt hands the factory to the creation
     * callback, so the ViewModel comes from factory.create().
     */
    private val viewModel by viewModels<DeviceResourceViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory ->
            factory.create()
        }
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        mBinding = FragmentModuleImageBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments at all nothing is observed, and neither the image views nor the
        // placeholder change visibility.
        arguments?.let {
            viewState = it.getParcelable(IMAGE_STATE)
            observeResource()
        }
    }

    /**
     * Observe the resources for the current module configuration state and show the matching image.
     */
    fun observeResource() = viewState?.let { state ->
        viewModel.getResourceByLockId(state.lockId).observe(
            viewLifecycleOwner,
            Observer {
                // Results arrive only while the view lifecycle is at least started and stop when
                // the view is destroyed, so a recreated view observes again.
                when (it) {
                    is ViewModelResult.Success -> {
                        // Called before the URL is chosen, so the device and background views
                        // become visible even when the state has no matching URL.
                        showImage()
                        val resource = it.value

                        // Switches on the field, not the captured state; unlisted states or a
                        // resource without moduleImageUrls give a null URL. For example,
                        // ClearEntryCodes loads entryCodeClear, while Finish and
                        // ModuleEnrollmentInstruction both load enrollModuleSuccess.
                        val imageUrl: String? = when (viewState) {
                            is ModuleConfigViewState.EnrollModule -> {
                                resource.moduleImageUrls?.enrollModule
                            }
                            is ModuleConfigViewState.ModuleNotFound -> {
                                resource.moduleImageUrls?.installModule
                            }
                            is ModuleConfigViewState.UnenrollModule -> {
                                // Unenrolling shows the same image as enrolling.
                                resource.moduleImageUrls?.enrollModule
                            }
                            is ModuleConfigViewState.Finish -> {
                                resource.moduleImageUrls?.enrollModuleSuccess
                            }
                            is ModuleConfigViewState.ModuleEnrollmentInstruction -> {
                                resource.moduleImageUrls?.enrollModuleSuccess
                            }
                            is ModuleConfigViewState.ModuleEnrollmentOption -> {
                                resource.moduleImageUrls?.entryCodeManagement
                            }
                            is ModuleConfigViewState.ClearEntryCodes -> {
                                resource.moduleImageUrls?.entryCodeClear
                            }
                            else -> null
                        }

                        // Enrollment instructions show the success check image instead of the device image
                        if (viewState is ModuleConfigViewState.ModuleEnrollmentInstruction) {
                            // Overrides the device image visibility just set by showImage; the
                            // background image stays visible.
                            mBinding.successCheckImage.visibility = View.VISIBLE
                            mBinding.deviceImage.visibility = View.GONE
                            Glide.with(mBinding.successCheckImage)
                                .asBitmap()
                                .placeholder(R.drawable.img_empty_list_placeholder_device)
                                .load(imageUrl)
                                .into(mBinding.successCheckImage)
                        } else {
                            mBinding.successCheckImage.visibility = View.GONE
                            mBinding.deviceImage.visibility = View.VISIBLE

                            Glide.with(mBinding.deviceImage)
                                .asBitmap()
                                .placeholder(R.drawable.img_empty_list_placeholder_device)
                                .load(imageUrl)
                                .into(mBinding.deviceImage)
                        }
                    }
                    is ViewModelResult.Failure -> {
                        // A failed lookup shows the static placeholder and loads no URL.
                        showPlaceholder()
                    }
                    is ViewModelResult.Processing -> {
                        // Nothing to change while loading
                    }
                }
            }
        )
    } ?: showPlaceholder()

    /**
     * Only the device, background and placeholder views are toggled; successCheckImage keeps
     * whatever visibility it had.
     */
    fun showPlaceholder() {
        mBinding.deviceImage.visibility = View.GONE
        mBinding.backgroundImage.visibility = View.GONE
        mBinding.placeholderImage.visibility = View.VISIBLE
    }

    /**
     * Reverse of showPlaceholder; the observer may then hide the device image again for the
     * instruction state.
     */
    fun showImage() {
        mBinding.deviceImage.visibility = View.VISIBLE
        mBinding.backgroundImage.visibility = View.VISIBLE
        mBinding.placeholderImage.visibility = View.GONE
    }

    companion object {

        /**
         * Bundle key shared by newInstance, which writes the state, and onViewCreated, which reads
         * it back.
         */
        const val IMAGE_STATE = "module.image.state"

        /**
         * Return a fragment with arguments passed to the fragment
         * @param state: [ModuleConfigViewState] Instance of the passed [ModuleConfigViewState] used to determine
         * which image are configuration instruction set are shown.
         */
        fun newInstance(state: ModuleConfigViewState): ModuleImageFragment {
            // The state is stored as a Parcelable argument, so it comes back with the fragment
            // when the fragment is recreated.
            return ModuleImageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(IMAGE_STATE, state)
                }
            }
        }
    }
}
