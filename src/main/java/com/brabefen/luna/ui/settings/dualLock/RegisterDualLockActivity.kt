/*
 * Finishes at once unless the intent names a primary lock that is stored locally. The user's other
 * locks in the same house that support being a secondary dual lock become radio buttons. A click
 * builds a new view model from the chosen lock and the three together switches, and its viewState
 * decides the rest: Success sets RESULT_OK and finishes, Failure shows a message and allows
 * another try, and any other result disables the button.
 */
package com.brabefen.luna.ui.settings.dualLock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityRegisterDualLockBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.dualLock.viewModel.RegisterDualLockFragmentViewModel
import com.brabefen.luna.ui.settings.dualLock.viewModel.RegisterDualLockFragmentViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject

/**
 * Links a second lock of the house to the lock the settings name: the user picks the lock that
 * can be a secondary dual lock and what the two locks do together, and the link is registered in
 * the cloud's dual-lock group. A registered link ends the screen with RESULT_OK.
 */
@AndroidEntryPoint
class RegisterDualLockActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    private lateinit var binding: ActivityRegisterDualLockBinding
    private lateinit var primaryLockId: String
    private var candidates: List<Lock> = emptyList()
    /**
     * True from an accepted click until a Failure arrives, so taps while a registration runs are
     * ignored.
     */
    private var registering = false
    /**
     * Makes each view model key new: the first click uses register_dual_lock_1 and a retry after
     * failure uses register_dual_lock_2. Reusing a key would return the earlier view model with
     * its old lock and switches.
     */
    private var attempt = 0
    private var currentModel: RegisterDualLockFragmentViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so returning it ends onCreate with no content set.
        primaryLockId = intent.getStringExtra(LOCK_EXTRA) ?: return finish()
        val primary = lockRepository.lockFromDB(primaryLockId) ?: return finish()
        binding = ActivityRegisterDualLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.registerDualLockActionBar.headerActionBarTitle.text = getString(R.string.register_dual_lock_title)
        binding.registerDualLockActionBar.headerBackButtonRipple.setOnClickListener { finish() }

        // Keeps a lock only if it is not the primary, shares its house and has
        // supportsSecondaryDualLock exactly true; no current user gives an empty list.
        candidates = User.currentUser()?.let { lockRepository.locksOfUser(it) }.orEmpty().filter {
            it.id != primaryLockId && it.houseID == primary.houseID && it.capabilities?.supportsSecondaryDualLock == true
        }
        candidates.forEachIndexed { index, lock ->
            binding.registerDualLockCandidates.addView(RadioButton(this).apply {
                id = View.generateViewId()
                // The index into candidates, read back in register. generateViewId gives each
                // button the id the group needs to report it as checked.
                tag = index
                text = lock.name
            })
        }
        if (candidates.isEmpty()) binding.registerDualLockStatus.setText(R.string.register_dual_lock_no_candidates)
        binding.registerDualLockButton.setOnClickListener { register() }
    }

    private fun register() {
        // With nothing checked the id is View.NO_ID, the lookup yields null and the click does
        // nothing.
        val checked = binding.registerDualLockCandidates.findViewById<RadioButton>(
            binding.registerDualLockCandidates.checkedRadioButtonId
        ) ?: return
        if (registering) return
        registering = true
        val secondary = candidates[checked.tag as Int]
        // Detaches the previous attempt's view model so its results no longer reach this screen.
        currentModel?.viewState?.removeObservers(this)
        val model = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras.withCreationCallback<RegisterDualLockFragmentViewModelFactory> {
                it.create(
                    primaryLockId,
                    secondary.id,
                    binding.registerDualLockUnlockTogether.isChecked,
                    binding.registerDualLockLockTogether.isChecked,
                    binding.registerDualLockSecureTogether.isChecked,
                )
            }
        )["register_dual_lock_${++attempt}", RegisterDualLockFragmentViewModel::class.java]
        currentModel = model
        model.viewState.observe(this) { result ->
            when (result) {
                is ViewModelResult.Success -> {
                    setResult(RESULT_OK)
                    finish()
                }
                is ViewModelResult.Failure -> {
                    // A Failure without a message falls back to the generic dual lock error.
                    binding.registerDualLockStatus.text = result.message ?: getString(R.string.dual_lock_error_title)
                    binding.registerDualLockButton.isEnabled = true
                    registering = false
                }
                else -> binding.registerDualLockButton.isEnabled = false
            }
        }
    }

    companion object {
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, RegisterDualLockActivity::class.java).putExtra(LOCK_EXTRA, lockId)
    }
}
