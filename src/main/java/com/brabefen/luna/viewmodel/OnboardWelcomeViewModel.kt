package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.UpgradeCheckMode
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.model.upgrade.UpgradeType
import com.brabefen.luna.system.debug.DebugModeManager
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * The welcome screen's state: the server's upgrade answer for this app version, unless the upgrade
 * check is turned off or the user already put off the recommended version it offers.
 */
@HiltViewModel
class OnboardWelcomeViewModel @Inject constructor(debugModeManager: DebugModeManager) : ViewModel() {

    private val upgradeInfo = MutableLiveData<UpgradeInfoResponse>()
    val upgradeLiveData: LiveData<UpgradeInfoResponse> get() = upgradeInfo

    private var upgradeCheck: Disposable? = null

    init {
        if (debugModeManager.getUpgradeCheckMode() == UpgradeCheckMode.ENABLE_CHECK) {
            upgradeCheck = BrabeFenUtils.getBrabeFenAPI().getUpgradeInfo(APP_VERSION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (!isPutOff(it)) upgradeInfo.value = it },
                    { LOG.warn("Upgrade check failed: {}", it.toString()) })
        }
    }

    override fun onCleared() {
        upgradeCheck?.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(OnboardWelcomeViewModel::class.java)
        private const val APP_VERSION = "2025.3.0"
        private val REMIND_LATER_PERIOD_MS = TimeUnit.DAYS.toMillis(1)

        /**
         * A recommended upgrade to the version the user chose Ignore for (time -1) is not offered
         * again; after Later, it is offered again once a day has passed. Required ones always are.
         */
        @JvmStatic
        fun isPutOff(info: UpgradeInfoResponse, now: Long = System.currentTimeMillis()): Boolean {
            if (info.upgradeType != UpgradeType.RECOMMEND || info.upgradeVersion == null
                || info.upgradeVersion != Prefs.upgradeTargetVersion) {
                return false
            }
            val putOffAt = Prefs.upgradeIgnoreOrLaterTime
            return putOffAt == -1L || now - putOffAt < REMIND_LATER_PERIOD_MS
        }
    }
}
