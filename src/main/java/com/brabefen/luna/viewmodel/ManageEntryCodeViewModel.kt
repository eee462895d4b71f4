package com.brabefen.luna.viewmodel

import androidx.core.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.libextensions.CheckedLiveResult
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the access screens of one activity share about the person whose access is managed: the
 * house, the user, the kind of code, each device's rule, the alarm code chosen for an alarm hub
 * and the user's entry codes on the house's locks, which are loaded from the cloud once both the
 * house and a user with an ID are known.
 */
class ManageEntryCodeViewModel : ViewModel() {

    private val houseData = MutableLiveData<House>()
    private val userData = MutableLiveData<User>()
    private val pinCodeResult = MutableLiveData<CheckedLiveResult<Map<Lock, List<Credential>>>>()
    private val lockRuleData = MutableLiveData<Pair<Lock, Rule?>>()
    private val windowSystemRuleData = MutableLiveData<Pair<WindowActuatorSystem, Rule?>>()
    private val alarmHubRuleData = MutableLiveData<Pair<AlarmHub, Rule?>>()
    private val alarmCodeState = MutableStateFlow<Pair<AAEDevice, String>?>(null)
    private var pinCodeLoad: Disposable? = null

    /** The lock whose module should be connected to Wi-Fi; the host activity starts the setup. */
    val connectToWifiAction = MutableLiveData<Lock>()

    /** The lock whose Z-Wave setting should be checked; the host activity starts the enrollment. */
    val checkZwaveSettingAction = MutableLiveData<Lock>()

    val credentialTypeLive = MutableLiveData(CredentialType.PIN)

    val credentialType: CredentialType
        get() = credentialTypeLive.value ?: CredentialType.PIN

    /** The device whose access the screens below the current one manage; a device's rule set here makes it current. */
    var currentDevice: AAEDevice? = null

    val user: LiveData<User> = userData

    val alarmCodePair: Pair<AAEDevice, String>?
        get() = alarmCodeState.value

    fun getHouse(): LiveData<House> = houseData

    fun setHouse(house: House) {
        houseData.value = house
        loadPinCodes()
    }

    fun setUser(user: User) {
        userData.value = user
        loadPinCodes()
    }

    fun getPinCodes(): LiveData<CheckedLiveResult<Map<Lock, List<Credential>>>> = pinCodeResult

    fun getLockRule(): LiveData<Pair<Lock, Rule?>> = lockRuleData

    fun setLockRule(lockRule: Pair<Lock, Rule?>) {
        currentDevice = lockRule.first
        lockRuleData.value = lockRule
    }

    fun getWindowSystemRule(): LiveData<Pair<WindowActuatorSystem, Rule?>> = windowSystemRuleData

    fun setWindowSystemRule(systemRule: Pair<WindowActuatorSystem, Rule?>) {
        currentDevice = systemRule.first
        windowSystemRuleData.value = systemRule
    }

    fun getAlarmHubRule(): LiveData<Pair<AlarmHub, Rule?>> = alarmHubRuleData

    fun setAlarmRule(alarmRule: Pair<AlarmHub, Rule?>) {
        currentDevice = alarmRule.first
        alarmHubRuleData.value = alarmRule
    }

    /** The alarm code chosen for a device, with that device; null until one is chosen. */
    fun getAlarmCode(): StateFlow<Pair<AAEDevice, String>?> = alarmCodeState

    fun setAlarmCode(alarmCode: Pair<AAEDevice, String>?) {
        alarmCodeState.value = alarmCode
    }

    /**
     * The user's codes of the current kind on each lock of the house that holds some. A user
     * without an ID (a contact not yet made a user) has none to load.
     */
    private fun loadPinCodes() {
        val house = houseData.value ?: return
        val userId = userData.value?.userID ?: return
        val type = credentialType
        pinCodeLoad?.dispose()
        pinCodeLoad = Observable.fromIterable(house.houseLocks())
            .flatMapSingle { lock ->
                BrabeFenAPIClient.getLockCredentials(lock.getID(), type).map { byState ->
                    Pair.create(lock, byState.values.flatten().filter { it.type == type && it.user.userID == userId })
                }
            }
            .filter { it.second.isNotEmpty() }
            .toMap({ it.first }, { it.second })
            .subscribeOn(Schedulers.io())
            .subscribe(
                { codes -> pinCodeResult.postValue(CheckedLiveResult.success<Map<Lock, List<Credential>>>(codes)) },
                { error -> pinCodeResult.postValue(CheckedLiveResult.failure(error)) }
            )
    }

    override fun onCleared() {
        pinCodeLoad?.dispose()
    }
}
