/*
 * Shows the locks a bridge can be paired with during setup and reports the user's choice, or a
 * failure, to the hosting activity. The screen is driven by the view model's viewState: Processing
 * shows only the progress indicator, and Success shows the list and then acts on the specific
 * state. No-lock results and load failures are both sent to the host as a NO_LOCKS error step.
 * Taps on list items go back to the view model, and the positive button sends the setup type
 * updated with the selected lock id. The shared activity view model's image resource is observed
 * only once locks are available, and it can reveal a learn-more link.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.databinding.FragmentBridgeSetupChooseLockBinding
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorType
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupChooseLockAdapter
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupChooseLockBaseItem
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupChooseLockListener
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.model.InstallInstructionAction
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel.DeviceImageResource
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockViewModel
import com.brabefen.luna.utils.theme.LunaThemed
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupChooseLockFragment : Fragment(), BridgeSetupChooseLockListener {
    /**
     * Navigation arguments; bridgeSetupType is copied into every step handed to the host.
     */
    private val args: BridgeSetupChooseLockFragmentArgs by navArgs()
    private val viewModel: BridgeSetupChooseLockViewModel by viewModels()

    /**
     * Built when the fragment is constructed with this fragment as its listener, so item taps
     * arrive in onItemClicked and the adapter outlives view recreation.
     */
    private val adapter = BridgeSetupChooseLockAdapter(this)
    private val activityViewModel: BridgeSetupActivityViewModel by activityViewModels()

    /**
     * Assigned in onCreateView; touching it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mViewBinding: FragmentBridgeSetupChooseLockBinding

    /**
     * Host callback, non-null only between onAttach and onDetach; every call uses ?. so events
     * arriving outside that window are dropped.
     */
    private var listener: OnBridgeChooseLockListener? = null

    interface OnBridgeChooseLockListener {
        fun bridgeChooseLockReceived(currentStep: BridgeSetupStep)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails at attach time with an
        // IllegalStateException naming the context, rather than later at the first callback.
        val listener = try {
            context as OnBridgeChooseLockListener
        } catch (exception: ClassCastException) {
            throw IllegalStateException("Context $context does not implement interface ${OnBridgeChooseLockListener::class.simpleName}")
        }
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentBridgeSetupChooseLockBinding.inflate(inflater, container, false)
        // Rebinding the inflated root gives a binding over the same view tree that is returned
        // below.
        this.mViewBinding = FragmentBridgeSetupChooseLockBinding.bind(binding.root)
        val context = requireContext()

        // The divider and adapter are attached to the newly inflated RecyclerView each time the
        // view is created, so they do not accumulate across recreations.
        val divider = LunaThemed.newListItemDivider(context)

        this.mViewBinding.chooseLockForBridgeRecycleView.addItemDecoration(divider)
        this.mViewBinding.chooseLockForBridgeRecycleView.adapter = adapter

        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with viewLifecycleOwner so the observer is removed when the view is destroyed
        // and not leaked onto a later view.
        viewModel.viewState.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Processing -> {
                    mViewBinding.chooseLockForBridgeRecycleView.visibility = View.GONE
                    mViewBinding.chooseDeviceForBridgeTitle.visibility = View.GONE
                    // The subtitle is hidden here and Success never shows it again; only
                    // showDeviceImage can make it visible.
                    mViewBinding.chooseDeviceForBridgeSubtitle.visibility = View.GONE
                    mViewBinding.chooseLockForBridgePositiveContainer.visibility = View.GONE
                    mViewBinding.loadingProgress.visibility = View.VISIBLE
                }
                is ViewModelResult.Success -> {
                    mViewBinding.loadingProgress.visibility = View.GONE
                    mViewBinding.chooseLockForBridgeRecycleView.visibility = View.VISIBLE
                    mViewBinding.chooseDeviceForBridgeTitle.visibility = View.VISIBLE
                    mViewBinding.chooseLockForBridgePositiveContainer.visibility = View.VISIBLE
                    when (val viewState = result.value) {
                        is BridgeSetupChooseLockViewModel.ViewState.NoAvailableLock -> {
                            // An empty lock list is reported to the host exactly like a load
                            // failure: the unchanged setup type with NO_LOCKS.
                            listener?.bridgeChooseLockReceived(
                                BridgeSetupStep.BridgeSetupChooseLock(
                                    args.bridgeSetupType,
                                    BridgeErrorType.NO_LOCKS
                                )
                            )
                        }
                        is BridgeSetupChooseLockViewModel.ViewState.AvailableLocks -> {
                            // Image observation starts only after locks arrive, so the learn-more
                            // link can appear only alongside a populated list.
                            observeImageResource()
                            adapter.updateSettingList(viewState.availableLocks)
                        }
                        is BridgeSetupChooseLockViewModel.ViewState.SelectLock -> {
                            // The button is enabled only while a lock is selected, and the click
                            // listener is replaced on each emission so it always captures the
                            // latest selectLockId.
                            mViewBinding.chooseLockForBridgePositiveButton.isEnabled = viewState.selected
                            mViewBinding.chooseLockForBridgePositiveButton.setOnClickListener {
                                listener?.bridgeChooseLockReceived(
                                    BridgeSetupStep.BridgeSetupChooseLock(
                                        args.bridgeSetupType.updateLockId(viewState.selectLockId),
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
                is ViewModelResult.Failure -> {
                    // Only the error message is logged before falling back to the same NO_LOCKS
                    // step used when the list is empty.
                    logger.error("get available locks error ${result.error.message}")
                    listener?.bridgeChooseLockReceived(
                        BridgeSetupStep.BridgeSetupChooseLock(
                            args.bridgeSetupType,
                            BridgeErrorType.NO_LOCKS
                        )
                    )
                }
            }
        }
    }

    override fun onItemClicked(item: BridgeSetupChooseLockBaseItem) {
        // Selection is resolved by the view model, which emits SelectLock states that drive the
        // positive button.
        viewModel.getSelectLock(item)
    }

    private fun observeImageResource() {
        activityViewModel.imageResource.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Processing -> {}
                is ViewModelResult.Success -> showDeviceImage(result.value)
                is ViewModelResult.Failure -> logger.error(
                    "bridge choose lock get image resource fail: ${result.error.message}"
                )
            }
        }
    }

    private fun showDeviceImage(deviceResource: DeviceImageResource) {
        // Local and Venus resources need no UI change on this screen; only RemoteResource is acted
        // on.
        when (deviceResource) {
            is DeviceImageResource.LocalResource -> Unit
            is DeviceImageResource.VenusResource -> Unit
            is DeviceImageResource.RemoteResource -> {
                // Both conditions must hold. For example, a Cancri bridge with an empty
                // learnMoreUrl leaves the subtitle and the button as they were.
                if (BridgeType.isCancri(args.bridgeSetupType.bridgeType) && !deviceResource.learnMoreUrl.isNullOrBlank()) {
                    mViewBinding.chooseDeviceForBridgeSubtitle.visibility = View.VISIBLE
                    mViewBinding.chooseLockForBridgeLearnMoreButton.visibility = View.VISIBLE
                    mViewBinding.chooseLockForBridgeLearnMoreButton.setOnClickListener {
                        // The tap forwards the URL as an OPEN_LINK install-instruction step so the
                        // host decides how to open it.
                        listener?.bridgeChooseLockReceived(
                            BridgeSetupStep.BridgeSetupInstallInstruction(
                                args.bridgeSetupType,
                                InstallInstructionAction.OPEN_LINK,
                                deviceResource.learnMoreUrl
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Tagged with the simple class name.
         */
        private val logger: Logger = LoggerFactory.getLogger(BridgeSetupChooseLockFragment::class.java.simpleName)
    }
}
