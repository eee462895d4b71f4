/*
 * Finds the locks a new bridge can be set up for and tracks which one the user picks. Loading
 * starts on the IO dispatcher as soon as the view model is made. It walks the current user's
 * houses and builds a flat list of house headings, each followed by its locks that have no bridge.
 * Results go out on two channels that are updated together. viewState is a LiveData of one-time
 * ViewModelResult events, and uiState is a StateFlow holding the whole screen, including the quit
 * prompt flag.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.setup.bridgeV2.model.AvailableLocksItem
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupChooseLockBaseItem
import com.brabefen.luna.ui.setup.bridgeV2.model.HouseTitleItem
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** Why the bridge setup has no lock to offer; [content] is the message shown. */
enum class BridgeSetupChooseLockError(@StringRes val content: Int?) {
    NO_AVAILABLE_LOCK_ERROR(R.string.bridgeSetup_chooseLock_noLocks),
    ALL_LOCKS_CONNECTED_ERROR(R.string.bridgeSetup_chooseLock_allLocksConnected),
    UNKNOWN_ERROR(R.string.generic_unknown_error_message),
}

/** [availableLocks] is null while the locks load. */
data class BridgeSetupChooseLockUiState(
    val availableLocks: List<BridgeSetupChooseLockBaseItem>? = null,
    val selectedLockId: String? = null,
    val isShowQuitConfirmation: Boolean = false,
    val error: BridgeSetupChooseLockError? = null,
)

/**
 * The lock a new bridge will serve: the locks without a bridge in the houses the user owns,
 * listed under their house; the user picks one.
 */
@HiltViewModel
class BridgeSetupChooseLockViewModel @Inject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Events for viewState: no lock to offer, the list to show, or the outcome of a tap.
     */
    sealed class ViewState {
        data object NoAvailableLock : ViewState()
        data class AvailableLocks(val availableLocks: List<BridgeSetupChooseLockBaseItem>) : ViewState()
        data class SelectLock(val selected: Boolean, val selectLockId: String?) : ViewState()
    }

    private val mutableViewState = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState: LiveData<ViewModelResult<ViewState>> = mutableViewState

    private val mutableUiState = MutableStateFlow(BridgeSetupChooseLockUiState())
    val uiState: StateFlow<BridgeSetupChooseLockUiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) { loadAvailableLocks() }
    }

    private fun loadAvailableLocks() {
        // postValue is used, not value, because this runs on the IO dispatcher; the Processing
        // event goes out before any house is read.
        mutableViewState.postValue(ViewModelResult.Processing.forEvent())
        try {
            val user = User.currentUser()
            val items = mutableListOf<BridgeSetupChooseLockBaseItem>()
            var hasLocks = false
            // The filter only runs when user is non-null, since a null user yields an empty list.
            // Only houses for which isCalculatedOwnerOf is true are searched.
            user?.houses.orEmpty().filter { user!!.isCalculatedOwnerOf(it) }.forEach { house ->
                val locks = house.houseLocks()
                // hasLocks remembers whether any owned house had a lock at all, bridged or not, to
                // choose the error message below.
                hasLocks = hasLocks || locks.isNotEmpty()
                val withoutBridge = locks.filter { !it.hasBridge() }
                // A house whose locks all have a bridge gets no heading, so a heading never
                // appears without a lock under it.
                if (withoutBridge.isNotEmpty()) {
                    items += HouseTitleItem(house.name.orEmpty())
                    withoutBridge.forEach { items += AvailableLocksItem(it.id, it.name.orEmpty()) }
                }
            }
            if (items.isEmpty()) {
                mutableViewState.postValue(ViewModelResult.Success.forEvent(ViewState.NoAvailableLock))
                // Example: one owned house with two locks that both have a bridge gives no items
                // and hasLocks true, so ALL_LOCKS_CONNECTED_ERROR. No owned house, or only houses
                // without locks, gives NO_AVAILABLE_LOCK_ERROR.
                mutableUiState.update {
                    it.copy(
                        availableLocks = emptyList(),
                        error = if (hasLocks) BridgeSetupChooseLockError.ALL_LOCKS_CONNECTED_ERROR else BridgeSetupChooseLockError.NO_AVAILABLE_LOCK_ERROR,
                    )
                }
            } else {
                mutableViewState.postValue(ViewModelResult.Success.forEvent(ViewState.AvailableLocks(items)))
                mutableUiState.update { it.copy(availableLocks = items, error = null) }
            }
        } catch (e: Exception) {
            // Any exception during loading ends in a Failure event and an empty list with
            // UNKNOWN_ERROR. The list is no longer null, so the screen leaves its loading state.
            LOG.error("could not list the locks for the bridge", e)
            mutableViewState.postValue(ViewModelResult.Failure.forEvent(e.message, e))
            mutableUiState.update { it.copy(availableLocks = emptyList(), error = BridgeSetupChooseLockError.UNKNOWN_ERROR) }
        }
    }

    /** A tap on a row: a lock becomes the chosen one, a house heading chooses none. */
    fun getSelectLock(item: BridgeSetupChooseLockBaseItem) {
        val lockId = (item as? AvailableLocksItem)?.lockId
        // This is set with value, so it must be called on the main thread. A heading tap gives
        // SelectLock(false, null) and clears any earlier choice.
        mutableViewState.value = ViewModelResult.Success.forEvent(ViewState.SelectLock(lockId != null, lockId))
        mutableUiState.update { it.copy(selectedLockId = lockId) }
    }

    fun handleQuitConfirmation(show: Boolean) {
        mutableUiState.update { it.copy(isShowQuitConfirmation = show) }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(BridgeSetupChooseLockViewModel::class.java)
    }
}
