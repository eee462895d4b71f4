/*
 * Pages a house's activity feed from ActivityFeedRepository and turns each page of events into a
 * flat list of date headers and event rows, posted through viewState. refreshData clears the
 * paging state and fetches the first page. loadMoreData fetches the next page with endCursor,
 * which comes from the "end" query parameter of the previous response's endStr. Both run on the
 * injected IO dispatcher. Each posts Refreshing or OnLoadingMore first, then a feed state carrying
 * isEndOfPage, or Failure. convertData keeps lastDateEntity and lastEventEntity across pages, so
 * events that continue a day from the previous page get no second header.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.app.Application
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.main.house.activityFeed.adapter.BaseEntity
import com.quabevan.network.AuResult
import com.quabevan.network.model.Event
import com.quabevan.network.model.EventsWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import javax.inject.Inject

@HiltViewModel
class ActivityFeedViewModel @Inject constructor(
    private val repository: ActivityFeedRepository,
    private val houseRepository: HouseRepository,
    private val lockRepository: LockRepository,
    application: Application,
    @param:IODispatcher private val ioDispatcher: CoroutineDispatcher
) : AndroidViewModel(application) {

    /**
     * A fetch moves through these states in order: Refreshing or OnLoadingMore while it runs, then
     * one feed state or Failure; isEndOfPage true means no further page will be requested with a
     * cursor.
     */
    sealed class ViewState {
        data object Refreshing : ViewState()
        data object OnLoadingMore : ViewState()
        data class LoadMoreActivityFeed(
            val events: List<BaseEntity>,
            val isEndOfPage: Boolean
        ) : ViewState()

        data class RefreshedActivityFeed(
            val events: List<BaseEntity>,
            val isEndOfPage: Boolean
        ) : ViewState()

        data class Failure(val exception: Throwable) : ViewState()
    }

    private val viewStateLiveData: MutableLiveData<ViewState> = MutableLiveData()

    /**
     * Holds the latest load-more coroutine. loadMoreData returns it while it is active instead of
     * starting a second fetch, and refreshData joins it before resetting the paging fields.
     */
    @Volatile
    private var loadMoreJob: Job? = null

    /**
     * Header of the most recently converted event. Null means nothing has been converted since the
     * last refresh, and onFailRetryActivityFeed relies on that to choose between refreshing and
     * loading more.
     */
    @VisibleForTesting
    var lastDateEntity: BaseEntity.DateEntity? = null

    /**
     * Most recent event row. convertData changes its showConnectingLine when the next event
     * arrives, so a row already emitted on an earlier page can still change.
     */
    @VisibleForTesting
    var lastEventEntity: BaseEntity.EventEntity? = null

    /**
     * Cursor for the next page; null asks the repository for the first page.
     */
    var endCursor: String? = null

    val viewState: LiveData<ViewState>
        get() = viewStateLiveData

    // Adds a date item to the base entity list and updates the lastDateEntity variable
    private fun addDateEntity(eventTime: Long, currentBaseEntities: MutableList<BaseEntity>) {
        val eventTimeUI = formatStoryDate(eventTime, getApplication())
        val dateEntity = BaseEntity.DateEntity(eventTimeUI, eventTime)
        lastDateEntity = dateEntity
        currentBaseEntities.add(dateEntity)
    }

    // Adds an event item to the base entity list and updates the lastEventEntity variable
    private fun addEventEntity(
        lastDateEntity: BaseEntity.DateEntity,
        event: Event,
        currentBaseEntities: MutableList<BaseEntity>
    ) {
        // Any Event that is not Event.EventData becomes a null payload, but the row is still added
        // under the header's title.
        val eventEntity = BaseEntity.EventEntity(lastDateEntity.title, event as? Event.EventData)
        lastEventEntity = eventEntity
        currentBaseEntities.add(eventEntity)
    }

    /**
     * If the stored job is still active it is returned unchanged; otherwise a new coroutine is
     * launched and stored by the trailing also.
     */
    fun loadMoreData(houseId: String) = loadMoreJob?.takeIf { it.isActive } ?: viewModelScope.launch(ioDispatcher) {
        // it should not be able to loadMore data if it is already loading more
        if (viewStateLiveData.value is ViewState.OnLoadingMore) {
            logger.debug("can not call refreshing because the list still at the refreshing status ${viewStateLiveData.value}")
            return@launch
        }

        viewStateLiveData.postValue(ViewState.OnLoadingMore)

        // Exceptions from the repository are turned into AuResult.Failure, so thrown errors and
        // returned failures both reach the Failure branch below.
        val activitiesResult: AuResult<EventsWrapper> = try {
            repository.fetchActivityFeedList(
                houseId = houseId,
                cursor = endCursor,
                isMultipleFingerPrintEnable = AppFeaturesModel.isMultipleFingerprintEnabled()
            )
        } catch (e: Exception) {
            AuResult.Failure(e)
        }

        if (activitiesResult is AuResult.Success) {
            // Having no events mean that there is no more data to fetch.
            if (activitiesResult.value.events.isNullOrEmpty()) {
                // An empty input yields an empty list and leaves lastDateEntity and
                // lastEventEntity as they were.
                val eventList = convertData(listOf())
                viewStateLiveData.postValue(
                    ViewState.LoadMoreActivityFeed(
                        eventList,
                        true
                    )
                )
                return@launch
            }

            // An empty end string means this is the end of the list.
            if (!TextUtils.isEmpty(activitiesResult.value.endStr)) {
                // For example, an endStr whose query is end=42 gives the cursor 42. If endStr has
                // no end parameter, getQueryParameter returns null and the cursor becomes null.
                endCursor = activitiesResult.value.endStr?.parseEndCursor()
                val eventList = convertData(activitiesResult.value.events!!)
                viewStateLiveData.postValue(ViewState.LoadMoreActivityFeed(eventList, false))
            } else {
                val eventList = convertData(activitiesResult.value.events!!)
                viewStateLiveData.postValue(ViewState.LoadMoreActivityFeed(eventList, true))
            }
        } else if (activitiesResult is AuResult.Failure) {
            logger.error("load more activity feed list failed, the error message is ${activitiesResult.error}")
            viewStateLiveData.postValue(ViewState.Failure(activitiesResult.error))
        }
    }.also { loadMoreJob = it }

    private fun String.parseEndCursor(): String? {
        val uri = Uri.parse(this)
        return uri.getQueryParameter("end")
    }

    /**
     * A null date header means no page has been converted since the last refresh, so the retry
     * restarts from the first page. Otherwise it resumes paging from endCursor.
     */
    fun onFailRetryActivityFeed(houseId: String) = if (lastDateEntity == null) {
        refreshData(houseId)
    } else {
        loadMoreData(houseId)
    }

    fun refreshData(houseId: String) = viewModelScope.launch(ioDispatcher) {
        // it should not be able to refresh data if it is already refreshing
        if (viewStateLiveData.value is ViewState.Refreshing) {
            logger.debug("can not call refreshing because the list still at the refreshing status ${viewStateLiveData.value}")
            return@launch
        }

        // Waiting here keeps an in-flight load-more from writing endCursor or posting a page after
        // the reset below. Without it, an old page could be mixed into the refreshed list.
        loadMoreJob?.join()

        viewStateLiveData.postValue(ViewState.Refreshing)

        // reset the paging state so that data is fetched from the first page
        this@ActivityFeedViewModel.endCursor = null
        // Clearing these makes convertData open the refreshed list with a new date header instead
        // of continuing the old last day.
        lastDateEntity = null
        lastEventEntity = null

        val activitiesResult: AuResult<EventsWrapper> = try {
            repository.fetchActivityFeedList(
                houseId = houseId,
                cursor = null,
                isMultipleFingerPrintEnable = AppFeaturesModel.isMultipleFingerprintEnabled()
            )
        } catch (e: Exception) {
            AuResult.Failure(e)
        }

        if (activitiesResult is AuResult.Success) {
            // Having no events mean that there is no more data to fetch.
            if (activitiesResult.value.events.isNullOrEmpty()) {
                val eventList = convertData(listOf())
                viewStateLiveData.postValue(
                    ViewState.RefreshedActivityFeed(
                        eventList,
                        true
                    )
                )
                return@launch
            }

            // No end string means the end of the list is reached, so there is nothing more to load.
            if (TextUtils.isEmpty(activitiesResult.value.endStr)) {
                // On a last page endCursor stays null from the reset above.
                val eventList = convertData(activitiesResult.value.events!!)
                viewStateLiveData.postValue(ViewState.RefreshedActivityFeed(eventList, true))
                return@launch
            }

            // endStr is known to be non-empty here because the empty case has already returned.
            endCursor = activitiesResult.value.endStr!!.parseEndCursor()
            val eventList = convertData(activitiesResult.value.events!!)
            viewStateLiveData.postValue(ViewState.RefreshedActivityFeed(eventList, false))
        } else if (activitiesResult is AuResult.Failure) {
            logger.error("refresh activity feed list failed, the error message is ${activitiesResult.error}")
            viewStateLiveData.postValue(ViewState.Failure(activitiesResult.error))
        }
    }

    /**
     * Emits whether any lock of the house supports the subscription and has the azure dragon module.
     */
    fun cloudVideoEntranceLiveData(houseId: String?): LiveData<Boolean> {
        // Each call returns a new LiveData at once; the answer is posted later from the IO
        // dispatcher, false when the house is not found or no lock matches.
        val liveData = MutableLiveData<Boolean>()
        viewModelScope.launch(ioDispatcher) {
            val house = houseRepository.houseFromDB(houseId)
            if (house != null) {
                val locks = lockRepository.locksFromDBofHouse(house)
                val findHasAzure = locks.firstOrNull {
                    // support cloud lock and has azure dragon value then have cloud entrance feature
                    it.isSupportLockSubscription() && it.hasAzureDragonModule()
                }
                liveData.postValue(findHasAzure != null)
            } else {
                liveData.postValue(false)
            }
        }

        return liveData
    }

    @VisibleForTesting
    suspend fun convertData(eventList: List<Event>): List<BaseEntity> =
        withContext(ioDispatcher) {
            val baseEntities: MutableList<BaseEntity> = ArrayList()

            // For example, with lastDateEntity null and events on day 1, day 1 and day 2, the list
            // becomes header1, e1, e2, header2, e3. e1 gets a connecting line when e2 shares its
            // day, and e2 loses it when day 2 starts. A null timestamp is stored as 0 on a new
            // header.
            eventList.forEach { event ->
                val eventTime = event.timestamp ?: 0

                val lastDate = lastDateEntity
                if (lastDate != null) {
                    if (!isSameStoryDate(event, lastDate)) {
                        //addDateEntity() will only be called if the date changes - so this condition will check if it is not the first time adding
                        lastEventEntity?.let { it.showConnectingLine = false }
                        addDateEntity(eventTime, baseEntities)
                    } else {
                        lastEventEntity?.let { it.showConnectingLine = true }
                    }
                    // lastDateEntity is non-null here: either the previous header stayed, or
                    // addDateEntity has just replaced it.
                    addEventEntity(lastDateEntity!!, event, baseEntities)
                } else { //Happens when there is no data. Or when the first event is being added
                    addDateEntity(eventTime, baseEntities)
                    addEventEntity(lastDateEntity!!, event, baseEntities)
                }
            }
            return@withContext baseEntities
        }

    fun isSameStoryDate(event: Event, baseNode: BaseEntity.DateEntity): Boolean {
        // Events are grouped by comparing getStoryDate of the event's timestamp with getStoryDate
        // of the header's stored time, not by comparing raw times.
        return getStoryDate(event.timestamp) == getStoryDate(baseNode.timeStep)
    }

    companion object {
        /**
         * Shared by the paging methods for the debug message on a skipped call and the error
         * message on a failed fetch.
         */
        val logger = LoggerFactory.getLogger(ActivityFeedViewModel::class.java)
    }
}
