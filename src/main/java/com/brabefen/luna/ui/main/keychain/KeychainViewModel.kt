/*
 * Holds the house list screen's state in LiveData. At creation it copies the current user and asks
 * the cloud whether the terms need accepting. When the debug setting allows, it also asks whether
 * an upgrade exists. reloadKeychain reads the houses from the database on an IO thread, and
 * syncDatabase syncs with the cloud before calling reloadKeychain. Results arrive on the main
 * thread, where the LiveData is set. Every subscription sits in one CompositeDisposable, which
 * onCleared disposes.
 */
package com.brabefen.luna.ui.main.keychain

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.model.UpgradeCheckMode
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.keychain.KeychainViewState
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.system.debug.DebugModeManager
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.viewmodel.OnboardWelcomeViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * The house list's state: the user's houses as the database holds them, which of the list's layouts
 * shows them, the pull-to-refresh and no-internet flags, the signed-in user, the upgrade answer and whether the
 * terms wait for the user's acceptance.
 */
@HiltViewModel
class KeychainViewModel @Inject constructor(
    private val houseRepository: HouseRepository,
    debugModeManager: DebugModeManager,
) : ViewModel() {

    /** What KeychainActivity reads to open the terms screen. */
    class EulaViewState(@JvmField val enableMarketing: Boolean)

    /**
     * Starts as loading, so the screen can show progress before the first read finishes.
     */
    private val keychain = MutableLiveData<Resource<ArrayList<House>>>(Resource.loading())
    /**
     * Filled from the same read as keychain, keeping only the houses whose isEmptyHouse() is true.
     */
    private val emptyHouses = MutableLiveData<Resource<ArrayList<House>>>()
    private val newUI = MutableLiveData<KeychainViewState>()
    private val refreshing = MutableLiveData(false)
    private val showSnackBar = MutableLiveData(false)
    private val upgrade = MutableLiveData<UpgradeInfoResponse>()
    private val eulaStatus = MutableLiveData<ViewModelResult<EulaViewState>>()
    private val user = MutableLiveData<User>()
    private val disposables = CompositeDisposable()
    /**
     * This is a plain field, not LiveData, so changing it notifies no observer.
     */
    private var networkConnected = true

    init {
        // With no signed-in user, this LiveData stays without a value.
        User.currentUser()?.let { user.value = it }
        if (debugModeManager.getUpgradeCheckMode() == UpgradeCheckMode.ENABLE_CHECK) {
            // An upgrade answer the user put off is not published. A failed check is only logged,
            // and upgrade stays empty.
            disposables.add(
                BrabeFenUtils.getBrabeFenAPI().getUpgradeInfo(APP_VERSION)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ if (!OnboardWelcomeViewModel.isPutOff(it)) upgrade.value = it },
                        { LOG.warn("Upgrade check failed: {}", it.toString()) })
            )
        }
        // An event is posted only when acceptance is needed, so otherwise eulaStatus stays empty.
        // A failed request posts a Failure event that carries the error.
        disposables.add(
            BrabeFenAPIClient.isEulaAcceptanceNeeded()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ needed ->
                    if (needed) eulaStatus.value = ViewModelResult.Success.forEvent(EulaViewState(AppFeaturesModel.isMarketingOptIn()))
                }) { eulaStatus.value = ViewModelResult.Failure.forEvent(it.message, it) }
        )
    }

    fun getKeychainLiveData(): LiveData<Resource<ArrayList<House>>> = keychain

    /** The houses that hold no device; the list offers to delete or fill them. */
    fun getEmptyHouseLiveData(): LiveData<Resource<ArrayList<House>>> = emptyHouses

    fun getNewUILiveData(): LiveData<KeychainViewState> = newUI

    fun getIsRefreshingSwipeRefreshLayoutLiveData(): LiveData<Boolean> = refreshing

    fun getIsShowSnackBarLiveData(): LiveData<Boolean> = showSnackBar

    fun getUpgradeLiveData(): LiveData<UpgradeInfoResponse> = upgrade

    fun getEulaStatus(): LiveData<ViewModelResult<EulaViewState>> = eulaStatus

    fun getUserLiveData(): LiveData<User> = user

    fun isNetworkConnected(): Boolean = networkConnected

    fun setNetworkConnected(connected: Boolean) {
        networkConnected = connected
    }

    fun setRefreshingSwipeRefreshLayout(isRefreshing: Boolean) {
        refreshing.value = isRefreshing
    }

    fun showSnackBar(show: Boolean) {
        // LiveData notifies observers even for an equal value, so this check keeps repeated calls
        // quiet.
        if (showSnackBar.value != show) showSnackBar.value = show
    }

    /**
     * Reads the houses from the database again; [isRefreshing] is the pull-to-refresh state to show
     * meanwhile. The list keeps its houses while loading.
     */
    fun reloadKeychain(isRefreshing: Boolean) {
        refreshing.value = isRefreshing
        // The previous list stays as the loading state's data, so the houses can stay visible
        // during the read. Before the first load that data is null.
        keychain.value = Resource.loading(keychain.value?.data)
        disposables.add(
            Single.fromCallable { ArrayList(houseRepository.housesFromDB()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onHousesLoaded) { error ->
                    LOG.error("Could not read the houses", error)
                    // On error the spinner stops, and the last known list becomes the error's
                    // data.
                    refreshing.value = false
                    keychain.value = Resource.error(error.message, keychain.value?.data)
                }
        )
    }

    /** Syncs every table with the cloud, then reloads the list from the database. */
    fun syncDatabase(context: Context) {
        // The spinner shows only during the sync. On success, reloadKeychain(false) turns it off
        // before the database read starts.
        refreshing.value = true
        // Only the results are moved to the main thread; performSync decides where the sync itself
        // runs.
        disposables.add(
            DatabaseSyncProxy.performSync(context.applicationContext, DatabaseSyncService.allTables())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ reloadKeychain(false) }) { error ->
                    LOG.error("Database sync failed", error)
                    refreshing.value = false
                }
        )
    }

    private fun onHousesLoaded(houses: ArrayList<House>) {
        refreshing.value = false
        keychain.value = Resource.success(houses)
        // Example: houses A (with a lock) and B (empty) give keychain [A, B] and emptyHouses [B].
        emptyHouses.value = Resource.success(ArrayList(houses.filter { it.isEmptyHouse() }))
        // An empty list selects NO_HOUSES and any other list selects HAS_HOUSES. newUI is set only
        // on a change, so reloads of the same kind do not notify observers.
        val state = if (houses.isEmpty()) KeychainViewState.NO_HOUSES else KeychainViewState.HAS_HOUSES
        if (newUI.value != state) newUI.value = state
    }

    override fun onCleared() {
        // Disposing stops pending reads, syncs and requests from setting LiveData after the screen
        // is gone.
        disposables.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(KeychainViewModel::class.java)
        private const val APP_VERSION = "2025.3.0"
    }
}
