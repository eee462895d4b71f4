package com.brabefen.luna.ui.setup.reskin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.ActivityRedirectController
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Finds where to go for a device the user already has (its lock screen or its dashboard), by its
 * serial number and kind; the answer comes through [redirectController].
 */
@HiltViewModel
class ActivityRedirectControllerViewModel @Inject constructor(
    internal val findRedirectControllerUseCase: FindRedirectControllerUseCase,
) : ViewModel() {

    internal val resultLiveData = MutableLiveData<ViewModelResult<ActivityRedirectController>>()
    val redirectController: LiveData<ViewModelResult<ActivityRedirectController>> = resultLiveData

    fun getActivityRedirectController(serialNumber: String, deviceType: AAEDeviceType?) {
        viewModelScope.launch {
            redirectControllerLookup(deviceType, this@ActivityRedirectControllerViewModel, serialNumber)
        }
    }
}
