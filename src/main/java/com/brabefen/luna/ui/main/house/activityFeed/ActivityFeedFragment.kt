/*
 * Shows a house's activity feed in a RecyclerView whose adapter joins the event adapter with a
 * trailing load-more footer. onViewCreated binds the views, observes the view model's cloud-video
 * flag and view state, and calls setupContent. setupContent wires the load-more, swipe and Wi-Fi
 * retry callbacks and asks for the first refresh. Every refresh goes through onRefresh, which
 * waits for STARTED and a connection before reloadFeed asks the view model for data. The results
 * come back as ViewState values, which renderViewState applies to the adapters, the spinner and
 * the footer.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brabefen.luna.R
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState
import com.brabefen.luna.cameras.videoplayback.DeleteVideoEventTracker
import com.brabefen.luna.databinding.FragmentActivityFeedBinding
import com.brabefen.luna.settings.subscriptions.VideoStreamingCloudVideoActivity
import com.brabefen.luna.ui.common.wifidisconnected.WifiDisconnectedComponent
import com.brabefen.luna.ui.main.house.activityFeed.adapter.ActivityFeedAdapter
import com.brabefen.luna.ui.main.house.activityFeed.adapter.LoadMoreEventsAdapter
import com.brabefen.luna.utils.NetworkConnectionListener
import com.chad.library.adapter4.QuickAdapterHelper
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The key of the date a date row keeps on its view, which the feed's scroll listener reads back.
 * View tag keys passed to setTag(int, Object) must be resource ids.
 */
const val DATE_TITLE_TAG = R.id.activity_feed_event_date

/**
 * Displays an activity feed for a particular house.
 * This has a required argument: `houseId`, i.e. the house ID.
 */
@AndroidEntryPoint
class ActivityFeedFragment : Fragment() {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ActivityFeedFragment::class.java.simpleName)

        @JvmStatic
        fun newInstance(houseId: String): ActivityFeedFragment {
            return ActivityFeedFragment().apply {
                arguments = Bundle().apply {
                    putString("houseId", houseId)
                }
            }
        }
    }

    /**
     * Read once, on first access. It is null when there are no arguments, and then loadMore,
     * retryFailedLoad and reloadFeed only log.
     */
    private val houseId: String? by lazy {
        arguments?.getString("houseId")
    }

    /**
     * The view model object for the fragment.
     */
    private val viewModel: ActivityFeedViewModel by viewModels()

    /**
     * Filled in by Hilt when the fragment attaches. setupContent hands it to
     * WifiDisconnectedComponent.
     */
    @Inject
    lateinit var networkConnectionListener: NetworkConnectionListener

    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
    private val feedAdapter: ActivityFeedAdapter by lazy {
        ActivityFeedAdapter()
    }
    private val loadMoreAdapter: LoadMoreEventsAdapter by lazy {
        LoadMoreEventsAdapter()
    }

    /**
     * The RecyclerView shows this helper's adapter, with feedAdapter as the content and
     * loadMoreAdapter as the footer. Its trailingLoadState drives what the footer shows.
     */
    private val adapterHelper: QuickAdapterHelper by lazy {
        QuickAdapterHelper.Builder(feedAdapter)
            .setTrailingLoadStateAdapter(loadMoreAdapter).build().apply {
                // Start with the trailing state idle, not at the end of the page
                trailingLoadState = LoadState.NotLoading(false)
            }
    }

    /**
     * Created in setupContent. Until then, onRefresh skips its work because the let block does not
     * run.
     */
    private var wifiDisconnectedComponent: WifiDisconnectedComponent? = null

    /**
     * Views - all lateinit.
     */
    private lateinit var activityFeedDateIndicator: TextView
    private lateinit var activityFeedSwipeRefresh: SwipeRefreshLayout
    private lateinit var activityFeedRecyclerView: RecyclerView
    private lateinit var activityFeedWifiDisconnectedView: ComposeView
    private lateinit var cloudVideoEntranceView: ImageView
    private lateinit var viewBinding: FragmentActivityFeedBinding

    /**
     * Only inflates the binding. The view fields are assigned in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        viewBinding = FragmentActivityFeedBinding.inflate(inflater, container, false)
        return viewBinding.root // NOSONAR
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activityFeedDateIndicator = viewBinding.activityFeedDateIndicator
        activityFeedRecyclerView = viewBinding.rvActivityFeed
        activityFeedSwipeRefresh = viewBinding.activityFeedSwipeRefresh
        activityFeedWifiDisconnectedView = viewBinding.wifiDisconnected
        cloudVideoEntranceView = viewBinding.cloudVideoEntrance

        viewModel.cloudVideoEntranceLiveData(houseId).observe(viewLifecycleOwner, ::updateCloudVideoEntrance)

        // Must come after the view fields are assigned, because setupContent uses the recycler and
        // the swipe layout.
        setupContent()

        viewModel.viewState.observe(viewLifecycleOwner, ::renderViewState)

        // Collects only while the view is at least STARTED. Each successful video delete reloads
        // the feed, so the deleted event leaves the list.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                DeleteVideoEventTracker.eventData.collect { event ->
                    if (event is CameraDeleteVideoState.Success) {
                        // refresh the data after delete
                        onRefresh()
                    }
                }
            }
        }

        // If the fragment registers for network updates we need to register it as an observer to the viewLifecycleOwner
        wifiDisconnectedComponent?.let {
            viewLifecycleOwner.lifecycle.addObserver(it)
        }
    }

    override fun onDestroyView() {
        // setupContent adds this listener and the layout manager on every onViewCreated. Removing
        // them here keeps listeners from piling up and frees the layout manager for the next view.
        activityFeedRecyclerView.removeOnScrollListener(scrollListener)
        activityFeedRecyclerView.layoutManager = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("com.brabefen.house_extras_key", houseId)
    }

    /**
     * Reads the String tag under the date key from the first visible row. A row without such a tag
     * leaves the indicator showing the last date it had.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            layoutManager.findViewByPosition(firstVisibleItemPosition)?.let { view ->
                (view.getTag(R.id.activity_feed_event_date) as? String)?.let { dateString ->
                    activityFeedDateIndicator.text = dateString
                }
            }
        }
    }

    /**
     * Every new state first stops the spinner, and only Refreshing turns it back on. A refresh
     * replaces the list while a load-more appends to it, and both set the footer's end flag from
     * isEndOfPage. A failure puts the footer into its error state, and a retry from there calls
     * onFailRetry.
     */
    private fun renderViewState(viewState: ActivityFeedViewModel.ViewState) {
        activityFeedSwipeRefresh.isRefreshing = false
        when (viewState) {
            is ActivityFeedViewModel.ViewState.RefreshedActivityFeed -> {
                feedAdapter.submitList(viewState.events)
                adapterHelper.trailingLoadState = LoadState.NotLoading(viewState.isEndOfPage)
            }
            is ActivityFeedViewModel.ViewState.LoadMoreActivityFeed -> {
                feedAdapter.addAll(viewState.events)
                adapterHelper.trailingLoadState = LoadState.NotLoading(viewState.isEndOfPage)
            }
            is ActivityFeedViewModel.ViewState.Refreshing -> {
                activityFeedSwipeRefresh.isRefreshing = true
            }
            is ActivityFeedViewModel.ViewState.OnLoadingMore -> {
                LOG.debug("Loading more activity log")
            }
            is ActivityFeedViewModel.ViewState.Failure -> {
                adapterHelper.trailingLoadState = LoadState.Error(viewState.exception)
            }
        }
    }

    /**
     * The click listener is set again on each true value. A false value only hides the view.
     */
    private fun updateCloudVideoEntrance(shouldShow: Boolean) {
        if (shouldShow) {
            cloudVideoEntranceView.visibility = View.VISIBLE
            cloudVideoEntranceView.setOnClickListener {
                openCloudVideo()
            }
        } else {
            cloudVideoEntranceView.visibility = View.GONE
        }
    }

    private fun openCloudVideo() {
        val intent = VideoStreamingCloudVideoActivity.createIntent(requireActivity(), houseId)
        startActivity(intent)
    }

    private fun setupContent() {
        // Set up the load more listener on the trailing load adapter
        loadMoreAdapter.let { eventsAdapter ->
            eventsAdapter.setOnLoadMoreListener(object : TrailingLoadStateAdapter.OnTrailingListener {
                // The footer calls this when auto load-more reaches the end of the list, but only
                // while isAllowLoading returns true.
                override fun onLoad() {
                    LOG.debug("Load more activity feed.")
                    loadMore()
                }

                override fun onFailRetry() {
                    LOG.debug("Load more activity feed failed, then retry")
                    retryFailedLoad()
                }

                override fun isAllowLoading(): Boolean {
                    // don't load while the swipe refresh is still active
                    return !viewBinding.activityFeedSwipeRefresh.isRefreshing
                }
            })
            // With auto load on, reaching the footer fires onLoad without a tap.
            eventsAdapter.isAutoLoadMore = true
        }

        // Set up the layout manager and the feed adapter.
        activityFeedRecyclerView.layoutManager = layoutManager
        // Uses the helper's adapter rather than feedAdapter so that the footer is part of the
        // list.
        activityFeedRecyclerView.adapter = adapterHelper.adapter
        // Added on each onViewCreated and removed again in onDestroyView.
        activityFeedRecyclerView.addOnScrollListener(scrollListener)

        // Set up the swipe to refresh layout listener
        activityFeedSwipeRefresh.setOnRefreshListener {
            LOG.debug("Activity feed is refreshing")
            onRefresh()
        }

        // Set up the wifi network listener
        wifiDisconnectedComponent = WifiDisconnectedComponent(
            networkConnectionListener,
            activityFeedWifiDisconnectedView,
            getString(R.string.error_check_wifi),
            ::onWifiRetry
        )

        // Get the feed.
        onRefresh()
    }

    /**
     * A retry from the Wi-Fi component takes the same path as a swipe.
     */
    private fun onWifiRetry() {
        onRefresh()
    }

    /**
     * Refresh the feed if we have an internet connection
     */
    private fun onRefresh() {
        // Runs in the fragment's scope, not the view's. withStarted suspends until the fragment is
        // STARTED, so the first refresh, requested during onViewCreated, runs once the fragment
        // starts. With no connection, nothing is reloaded.
        lifecycleScope.launch {
            withStarted {
                wifiDisconnectedComponent?.let {
                    if (it.checkHasInternetConnection()) {
                        reloadFeed()
                    }
                }
            }
        }
    }

    fun loadMore() {
        houseId?.let { id ->
            viewModel.loadMoreData(id)
        } ?: LOG.debug("houseID is null")
    }

    fun retryFailedLoad() {
        houseId?.let { id ->
            viewModel.onFailRetryActivityFeed(id)
        } ?: LOG.debug("houseID is null")
    }

    /**
     * Turns auto load-more back on and clears the leading state before asking for fresh data. The
     * next ViewState turns off the spinner started here.
     */
    private fun reloadFeed() {
        loadMoreAdapter.isAutoLoadMore = true
        adapterHelper.leadingLoadState = LoadState.None
        activityFeedSwipeRefresh.isRefreshing = true

        // Refresh the data
        houseId?.let { id ->
            viewModel.refreshData(id)
        } ?: LOG.debug("houseID is null")
    }
}
