/*
 * Shows an error result screen for the Titan wifi setup with two buttons, "try again" and
 * "cancel", that forward their clicks to a setup view model shared with the activity. getInstance
 * puts the lock id in the argument bundle. onCreateView reads that id back, loads the lock from
 * the repository and then inflates the layout. The lock field feeds the view model factory, which
 * is only consulted if the activity has no such view model yet.
 */
package com.brabefen.luna.ui.setup.lock.titan

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.databinding.FragmentModuleInsertedErrorResultBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class TitanWifiModuleErrorFragment : Fragment() {

    @Inject lateinit var lockRepository: LockRepository

    var lockId: String? = null
    var lock: Lock? = null

    /**
     * The factory lambda runs lazily on the first read of viewModel; in this class that read
     * happens only in the click handlers, after onCreateView has set lock.
     */
    val viewModel: TitanWifiSetupViewModel by activityViewModels {
        createViewModelFactory(this)
    }

    companion object {
        fun getInstance(lockId: String) = TitanWifiModuleErrorFragment().apply {
            // Pass the lock id
            val bundle = Bundle(1)
            // This key must match the one read in onCreateView, otherwise lockId comes back null
            // there.
            bundle.putString("com.brabefen.lock_extras_key", lockId)
            arguments = bundle
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTryAgainClicked(v: View?) {
        viewModel.wifiSetupErrorTryAgainClicked()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClicked(v: View?) {
        viewModel.wifiSetupErrorCancelClicked()
    }

    private fun createViewModelFactory(fragment: TitanWifiModuleErrorFragment): ViewModelProvider.Factory {
        return TitanWifiSetupViewModelFactory(fragment.lock)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        lockId = arguments?.getString("com.brabefen.lock_extras_key")
        // lockId is null when the fragment was built without getInstance; it is passed to
        // lockFromDB as is.
        lock = lockRepository.lockFromDB(lockId)
        val view = FragmentModuleInsertedErrorResultBinding.inflate(inflater).apply {
            tryAgainButton.setOnClickListener { onTryAgainClicked(it) }
            cancelButton.setOnClickListener { onCancelClicked(it) }
        }
        return view.root
    }
}
