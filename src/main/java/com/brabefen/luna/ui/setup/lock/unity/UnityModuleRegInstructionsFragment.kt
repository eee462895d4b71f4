/*
 * Shows the lock-module registration steps for one lock and moves the screen from restart
 * instructions to a registered view. On first view creation the fragment observes
 * UnityModuleRegInstructionsViewModel, whose init loads the lock and posts a Serial state. The
 * fragment answers by asking DeviceResourceViewModel for resources by that serial, then either
 * hands a guide URL back to the unity view model or hides the guide button. Button taps go to the
 * view model, which posts InstructionsClicked or RegisteredClicked; the fragment turns these into
 * starting the webview activity or wiring the registered button to navigate to the registration
 * check.
 */
package com.brabefen.luna.ui.setup.lock.unity

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentUnityModuleRegInstructionsBinding
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.ui.widgets.CustomBulletSpan
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.utils.Truss
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

import javax.inject.Inject

@AndroidEntryPoint
class UnityModuleRegInstructionsFragment : Fragment() {

    /**
     * View references are assigned from the binding in onCreateView; reading one before that
     * throws because they are lateinit.
     */
    private lateinit var imageIcon: ImageView
    private lateinit var subtitleTextView: TextView
    private lateinit var instructionsTextView: TextView
    private lateinit var restartedButton: Button
    private lateinit var registrationInstructionButton: Button
    private lateinit var registeredButton: Button
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Created lazily on first access, which happens when the first Serial state arrives; the
     * extras producer supplies a creation callback so Hilt builds it through
     * DeviceResourceViewModelFactory.
     */
    private val deviceResourceViewModel: DeviceResourceViewModel by viewModels(
        extrasProducer = { createDeviceResourceExtras() }
    )

    /**
     * Also lazy and first touched by observeViewState, so the lock lookup in the view model's init
     * starts during the first onCreateView.
     */
    private val unityViewModel: UnityModuleRegInstructionsViewModel by viewModels(
        extrasProducer = { createUnityViewModelExtras() }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding =
            FragmentUnityModuleRegInstructionsBinding.inflate(inflater)
        imageIcon = binding.unityModuleRegistrationRemoveBatteryImage
        subtitleTextView = binding.unityModuleRegistrationSubtitleMessage
        instructionsTextView = binding.unityModuleRegistrationInstructionsText
        restartedButton = binding.restartButton
        registeredButton = binding.registeredButton
        registrationInstructionButton = binding.registrationInstructionButton

        // Only these two buttons get listeners here; the registered button gets its listener
        // later, when a RegisteredClicked state arrives.
        restartedButton.setOnClickListener { onRestartClicked(it) }
        registrationInstructionButton.setOnClickListener { onRegistrationInstructionClicked(it) }

        // Each string in the array becomes its own bullet line; see buildBulletText.
        val arrayInstructions = resources.getStringArray(R.array.ks_device_unity_reg_instructions)
        instructionsTextView.text = buildBulletText(arrayInstructions)

        // Observation is tied to viewLifecycleOwner, so states are delivered only while the view
        // is started and stop when it is destroyed.
        observeViewState()

        return binding.root
    }

    private fun loadResourceBySerial(serial: String) {
        // Only the serial is known here, so the other two lookup keys are null. The result is
        // observed against the view's lifecycle.
        deviceResourceViewModel.getResourceByUDIDorSerialNumberorHHID(
            null,
            serial,
            null
        ).observe(viewLifecycleOwner) { onDeviceResourcesLoaded(it) }
    }

    /**
     * Wraps each line in its own CustomBulletSpan between pushSpan and popSpan and ends it with a
     * newline, so a three-item array yields three bulleted paragraphs with a trailing newline
     * after the last.
     */
    private fun buildBulletText(array: Array<String>): CharSequence {
        val builder = Truss()
        for (line in array) {
            builder.pushSpan(CustomBulletSpan(30, 10))
                .append(line)
                .append("\n")
                .popSpan()
        }
        return builder.build()
    }

    /**
     * Switches the screen to its registered layout after the restart tap; INVISIBLE rather than
     * GONE keeps the restart button's layout space.
     */
    private fun showRegisteredView() {
        // Dropping the listener keeps this switch from running more than once.
        restartedButton.setOnClickListener(null)
        imageIcon.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.dashedline_1
            )
        )
        restartedButton.visibility = View.INVISIBLE
        instructionsTextView.visibility = View.GONE
        registrationInstructionButton.visibility = View.VISIBLE
        subtitleTextView.text = getString(R.string.k_registered_subheader)
        registeredButton.visibility = View.VISIBLE
        // The view model answers with RegisteredClicked only when it has a lock id; until that
        // state arrives the registered button has no click listener, so taps on it do nothing.
        unityViewModel.registeredButton()
    }

    private fun handleInstructionsClick() {
        unityViewModel.onInstructionsClicked()
    }

    private fun handleViewState(viewState: ViewModelResult.Success<ViewState>) {
        // The when covers the three subclasses of the sealed ViewState.
        when (val state = viewState.value) {
            is ViewState.Serial -> {
                loadResourceBySerial(state.serial)
            }
            is ViewState.InstructionsClicked -> {

                // Opens the install-instructions webview for this lock's serial, passed in the
                // second slot with the other two identifiers null, as in loadResourceBySerial.
                startActivity(
                    DeviceInstallationWebviewActivity.createIntent(
                        requireContext(),
                        null,
                        state.serial,
                        null,
                        230,
                        InstallInstructionsType.UnityModuleRegistrationInstructions
                    )
                )
            }
            is ViewState.RegisteredClicked -> {
                // Navigation waits for the user's tap; this branch only installs the listener,
                // which carries the lock id and entry-code flag to the check-registration
                // destination with retry errors shown.
                registeredButton.setOnClickListener {
                    val navController: NavController = Navigation.findNavController(it)
                    val action =
                        UnityModuleRegInstructionsFragmentDirections.actionInstructionsToCheckRegistration()
                            .setLockId(viewState.value.lockId)
                            .setClearExistingEntryCodes(viewState.value.clearExistingEntryCodes)
                            .setRetryShouldShowError(true)
                    navController.navigate(action)
                }
            }
        }
    }

    private fun observeViewState() {
        unityViewModel.viewState.observe(viewLifecycleOwner) { onViewStateChanged(it) }
    }

    /**
     * States posted by the view model: Serial once the lock is loaded, InstructionsClicked with
     * that serial after a guide-button tap, and RegisteredClicked with the arguments for the
     * check-registration screen.
     */
    sealed class ViewState {
        class Serial(val serial: String) : ViewState()
        class InstructionsClicked(val serial: String) : ViewState()
        class RegisteredClicked(
            val lockId: String,
            val clearExistingEntryCodes: Boolean
        ) : ViewState()
    }

    /**
     * A Success with a non-empty lockModuleRegistrationGuideUrl stores the URL in the unity view
     * model; a null webUrlsModel, a null or empty URL, or any non-Success result hides the guide
     * button instead.
     */
    private fun onDeviceResourcesLoaded(
        result: ViewModelResult<DeviceResourcesResponse>
    ) {
        if (result is ViewModelResult.Success) {
            val url = result.value.webUrlsModel?.lockModuleRegistrationGuideUrl
            if (!url.isNullOrEmpty()) {
                unityViewModel.registrationUrl(result.value.webUrlsModel?.lockModuleRegistrationGuideUrl)
            } else {
                registrationInstructionButton.visibility = View.GONE
            }
        } else {
            registrationInstructionButton.visibility = View.GONE
        }

    }

    private fun onViewStateChanged(
        viewState: ViewModelResult<ViewState>
    ) {
        // Processing and Failure results, including the view model's missing-serial failure, are
        // dropped, so the screen stays as first inflated.
        if (viewState is ViewModelResult.Success) {
            handleViewState(viewState)
        }
    }

    private fun onRestartClicked(view: View) {
        showRegisteredView()
    }

    private fun onRegistrationInstructionClicked(view: View) {
        handleInstructionsClick()
    }

    /**
     * Hilt calls this callback with the assisted factory when the view model is first created,
     * which lets the fragment pass in runtime values.
     */
    private fun createUnityViewModelExtras(): CreationExtras =
        defaultViewModelCreationExtras.withCreationCallback<UnityModuleRegInstructionsFactory> { factory ->
            createUnityViewModel(factory)
        }

    // Lock id and entry-code flag come from the fragment's navigation arguments.
    private fun createUnityViewModel(
        factory: UnityModuleRegInstructionsFactory
    ): UnityModuleRegInstructionsViewModel {
        // requireArguments throws IllegalStateException if the fragment was started without
        // arguments.
        val args = UnityModuleRegCheckRegistrationFragmentArgs.fromBundle(requireArguments())
        return factory.create(
            args.lockId,
            args.clearExistingEntryCodes
        )
    }

    private fun createDeviceResourceExtras(): CreationExtras =
        defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory ->
            createDeviceResourceViewModel(factory)
        }

    /**
     * No runtime values are needed, so the factory is called without arguments.
     */
    private fun createDeviceResourceViewModel(
        factory: DeviceResourceViewModelFactory
    ): DeviceResourceViewModel = factory.create()
}
