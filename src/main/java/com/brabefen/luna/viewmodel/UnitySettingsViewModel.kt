package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.EnumSet
import org.slf4j.LoggerFactory

/**
 * The settings of a Unity lock shared by the fragments of its settings screen: the lock's
 * capabilities, and the parameters read from the lock over Bluetooth so far, kept in one
 * [UnitySettings] that each read adds to.
 */
class UnitySettingsViewModel : ViewModel() {

    private val capabilitiesData = MutableLiveData<LockCapabilities>()
    private val settingsData = MutableLiveData<UnitySettings>()
    private val current = UnitySettings()
    private val disposables = CompositeDisposable()
    private var lock: Lock? = null

    fun getCapabilities(): LiveData<LockCapabilities> = capabilitiesData

    fun getSettings(): LiveData<UnitySettings> = settingsData

    /** The lock these settings are for; its capabilities are read from it. */
    fun setLock(lock: Lock) {
        this.lock = lock
        capabilitiesData.value = lock.capabilities
    }

    /** Reads [indexes] from the lock; the settings are posted once it answers. */
    fun requestSettings(indexes: EnumSet<UnityParameterIndex>) {
        val lock = lock ?: return
        disposables.add(
            connected(lock)
                .flatMap { it.getUnitySettings(indexes) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ read ->
                    indexes.forEach { index -> read.getValue(index)?.let { current.setValue(index, it) } }
                    settingsData.value = current
                }, { log.error("Reading {} from the lock failed", indexes, it) })
        )
    }

    /** Writes the parameter [index] of [settings] to the lock. */
    fun setSettings(index: UnityParameterIndex, settings: UnitySettings) {
        val lock = lock ?: return
        disposables.add(
            connected(lock)
                .flatMap { it.sendSetUnitySettings(EnumSet.of(index), settings) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    settings.getValue(index)?.let { current.setValue(index, it) }
                }, { log.error("Writing {} to the lock failed", index, it) })
        )
    }

    /** The lock with its Bluetooth link open: the link opened once is kept until the screen goes. */
    private fun connected(lock: Lock) =
        if (lock.hasOpenBLConnection()) Single.just(lock) else lock.getBluetoothConnectionOnce(this)

    override fun onCleared() {
        disposables.dispose()
        lock?.closeBLConnection()
        super.onCleared()
    }

    companion object {
        private val log = LoggerFactory.getLogger(UnitySettingsViewModel::class.java.simpleName)
    }
}
