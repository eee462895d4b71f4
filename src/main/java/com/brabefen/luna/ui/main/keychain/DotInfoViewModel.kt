package com.brabefen.luna.ui.main.keychain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * Asks the cloud about a Dot that none of the user's locks lists: [isDotNotEnrolled] turns true when
 * the Dot is enrolled to nobody, false when another user enrolled it.
 */
@HiltViewModel
class DotInfoViewModel @Inject constructor() : ViewModel() {

    private val dotNotEnrolled = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()

    fun isDotNotEnrolled(): LiveData<Boolean> = dotNotEnrolled

    fun fetchDotEnrollment(dotId: String) {
        disposables.add(
            BrabeFenAPIClient.isDotEnrolled(dotId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ enrolled -> dotNotEnrolled.value = !enrolled }) { error ->
                    LOG.error("Could not read the enrollment of Dot {}", dotId, error)
                }
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DotInfoViewModel::class.java)
    }
}
