package com.brabefen.luna.ui.setup.lock.masterCodeManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.masterCode.MasterCodeManager
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The master-code setup's check: opens the lock and asks whether a master code is set on it. A set code ends the
 * step; no code, or no answer, leads to the result page.
 */
@AndroidEntryPoint
class MasterCodeSetupProcessingFragment : Fragment() {

    @Inject
    lateinit var lockRepository: LockRepository

    // Made by MasterCodeSetupActivity before it opens this page
    private val viewModel: MasterCodeSetupActivityViewModel by activityViewModels()

    private val connection = ManagedLockConnection()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lockId = requireArguments().getString("lockId")
        viewLifecycleOwner.lifecycleScope.launch {
            val hasCode = withContext(Dispatchers.IO) {
                lockRepository.lockFromDB(lockId)?.let { MasterCodeManager(connection, it).hasMasterCode() }
            }
            if (hasCode is AuResult.Success && hasCode.value) viewModel.setupSuccessAction() else viewModel.setupFailAction()
        }
    }

    override fun onDestroy() {
        connection.close()
        super.onDestroy()
    }
}
