package com.brabefen.luna.ui.main.house

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.R
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.Luna
import com.brabefen.luna.model.ErrorBannerMessage
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory

/**
 * One house as its screen and device pages share it: the house from the database, the tapped Dot
 * to operate, the error banner, the last status each lock page reported, and the calls that
 * refresh a lock or the house.
 */
@HiltViewModel(assistedFactory = HouseViewModelFactory::class)
class HouseViewModel @AssistedInject constructor(
    @Assisted private val houseId: String?,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
) : ViewModel() {

    private val house = MutableLiveData<Resource<House>>()
    private val alarmActivated = MutableLiveData<Boolean>()
    private val activeDashboardCardIndex = MutableLiveData<Pair<Int, String>>()
    private val dotTap = MutableLiveData<Pair<DotContent, String>>()
    private val errorMessage = MutableLiveData<ErrorBannerMessage?>()
    private val lockStatuses = mutableMapOf<String, LockStatus>()
    private val doorStates = mutableMapOf<String, DoorState>()
    private val disposables = CompositeDisposable()

    init {
        loadHouse()
    }

    fun getHouseLiveData(): LiveData<Resource<House>> = house

    /** True when the house's alarm went off, so its page should show. */
    fun alarmActivatedLiveData(): LiveData<Boolean> = alarmActivated

    /** The dashboard card (1 lock, 2 alarm, 3 doorbell) and device id to show. */
    fun getActiveDashboardCardIndexLiveData(): LiveData<Pair<Int, String>> = activeDashboardCardIndex

    /** A Dot tap to run on the lock whose id comes with it. */
    fun dotTapLiveData(): LiveData<Pair<DotContent, String>> = dotTap

    fun errorMessageLiveData(): LiveData<ErrorBannerMessage?> = errorMessage

    fun notifyAlarmActivated() {
        alarmActivated.value = true
    }

    /** Shows the dashboard card [card] (1 lock, 2 alarm, 3 doorbell) of the device [deviceId]. */
    fun setActiveDashboardCardIndex(card: Int, deviceId: String) {
        activeDashboardCardIndex.value = card to deviceId
    }

    fun notifyDotTapped(dotContent: DotContent, lockId: String) {
        dotTap.value = dotContent to lockId
    }

    fun setCurrentLockData(lockId: String, status: LockStatus) {
        lockStatuses[lockId] = status
    }

    fun setCurrentDoorState(lockId: String, doorState: DoorState) {
        doorStates[lockId] = doorState
    }

    /** Reads the lock's record from the cloud again; the lock is handed back updated in place. */
    fun updateLockInfo(lock: Lock): LiveData<Resource<Lock>> {
        val result = MutableLiveData<Resource<Lock>>(Resource.loading(lock))
        disposables.add(
            lockRepository.updateLockInfo(lock)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result.value = Resource.success(it) }) { result.value = Resource.error(it.message, lock) }
        )
        return result
    }

    /** Turns the lock's integration mode on or off in the cloud. */
    fun updateIntegrationMode(lock: Lock, enabled: Boolean): LiveData<ViewModelResult<Boolean>> = liveData {
        emit(ViewModelResult.Processing.forEvent())
        val response = runCatching { lockRepository.setIntegrationMode(lock, enabled) }
        emit(
            if (response.getOrNull() is ApiSuccessResponse<*>) ViewModelResult.Success.forEvent(enabled)
            else ViewModelResult.Failure.forEvent("Could not change the integration mode", response.exceptionOrNull())
        )
    }

    /** Shows a banner while the bridge that connects the lock [lockId] to the cloud is offline. */
    fun checkHouseIssues(lockId: String) {
        val lock = house.value?.data?.houseLocks()?.firstOrNull { it.getID() == lockId } ?: return
        val bridge = if (lock.hasBridge()) lock.getBridge() else null
        errorMessage.value = if (bridge != null && !bridge.isOnline()) {
            ErrorBannerMessage(Luna.getApp().getString(R.string.house_bridge_offline_banner, lock.getName()))
        } else {
            null
        }
    }

    /** The user's access to the house's devices changed: sync the house and read it again. */
    fun noticeAccessChanged() {
        val id = houseId ?: return
        disposables.add(
            houseRepository.refreshHouseData(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loadHouse() }) { LOG.warn("Could not sync house {}", id, it) }
        )
    }

    private fun loadHouse() {
        house.value = Resource.loading(house.value?.data)
        disposables.add(
            Single.fromCallable {
                // The stored house with its locks, which the lock pages show.
                listOfNotNull(houseRepository.houseFromDB(houseId)?.apply {
                    locksMap = lockRepository.locksFromDBofHouse(this).associateByTo(LinkedHashMap()) { it.getID() }
                })
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ found ->
                    house.value = found.firstOrNull()?.let { Resource.success(it) }
                        ?: Resource.error("House $houseId is not stored", house.value?.data)
                }) { house.value = Resource.error(it.message, house.value?.data) }
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(HouseViewModel::class.java)
    }
}
