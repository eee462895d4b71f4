package com.brabefen.luna.ui.main.announcement

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory

/** An announcement the cloud has for the user: shown until the user confirms it. */
data class AnnouncementAlert(val id: String, val title: String?, val message: String?)

/**
 * The announcement to show to [userId] (about the lock [lockId] when there is one): the first one
 * the cloud lists, until the user confirms it.
 */
@HiltViewModel(assistedFactory = AnnouncementAlertViewModelFactory::class)
class AnnouncementAlertViewModel @AssistedInject constructor(
    @Assisted("userId") private val userId: String,
    @Assisted("lockId") private val lockId: String?,
) : ViewModel() {

    private val viewState = MutableLiveData<AnnouncementAlert?>()
    private val disposables = CompositeDisposable()

    fun getViewState(): LiveData<AnnouncementAlert?> = viewState

    fun checkAnnouncementAlert() {
        disposables.add(
            BrabeFenAPIClient.getAnnouncementAlerts(userId, lockId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ alerts ->
                    viewState.value = alerts.firstOrNull { it.isJsonObject }?.asJsonObject?.let(::alertFrom)
                }) { LOG.warn("Could not read the announcements", it) }
        )
    }

    fun confirmAnnouncementAlert() {
        val alert = viewState.value ?: return
        viewState.value = null
        disposables.add(
            BrabeFenAPIClient.confirmAnnouncementAlert(userId, alert.id)
                .subscribeOn(Schedulers.io())
                .subscribe({ }) { LOG.warn("Could not confirm announcement {}", alert.id, it) }
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AnnouncementAlertViewModel::class.java)

        private fun JsonObject.text(name: String): String? =
            get(name)?.takeUnless(JsonElement::isJsonNull)?.asString

        private fun alertFrom(json: JsonObject): AnnouncementAlert? =
            json.text("id")?.let { AnnouncementAlert(it, json.text("title"), json.text("message")) }
    }
}
