/*
 * Shows the step for a lock the current user already owns. Tapping take-me-to-lock sets that
 * action on the step state from the navigation arguments. It then hands the state to the
 * activity-scoped reset view model's verifyAction.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.databinding.FragmentCurrentUserOwnerBinding
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModel

/** The lock is the current user's own: it can be opened instead of reset. */
class CurrentUserOwnerFragment : Fragment() {

    private val args by navArgs<CurrentUserOwnerFragmentArgs>()

    /**
     * Scoped to the activity, so this is the same view model instance as the one the activity's
     * other fragments get.
     */
    private val factoryResetViewModel by activityViewModels<RemoteFactoryResetViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        val binding = FragmentCurrentUserOwnerBinding.inflate(inflater, container, false)
        binding.takeMeToLock.setOnClickListener {
            val state = args.remoteFactoryResetViewState
            // The action is set on the very state object read from the args, and that object is
            // what verifyAction receives.
            state.action = RemoteFactoryResetStates.CurrentUserOwnerOfLockAction.TAKE_ME_TO_LOCK
            factoryResetViewModel.verifyAction(state)
        }
        return binding.root
    }
}
