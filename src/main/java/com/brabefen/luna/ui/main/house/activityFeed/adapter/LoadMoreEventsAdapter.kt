/*
 * Footer of the paginated event feed that shows one status view for each trailing load state:
 * loading, page loaded, end reached or failed. onCreateViewHolder inflates the footer and wires
 * the failure view to retry, and onBindViewHolder switches views each time the base adapter
 * reports a new state. The None state hides all four views, leaving an empty footer.
 */
package com.brabefen.luna.ui.main.house.activityFeed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.databinding.ActivityFeedLoadMoreBinding
import com.chad.library.adapter4.loadState.LoadState
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoadMoreEventsAdapter : TrailingLoadStateAdapter<LoadMoreEventsAdapter.LoadMoreViewHolder>() {

    /**
     * Each branch shows at most one of the four views and sets the other three to GONE, so no view
     * from an earlier state stays visible.
     */
    override fun onBindViewHolder(holder: LoadMoreViewHolder, loadState: LoadState) {
        LOG.debug("load more events and current state is $loadState")
        holder.viewBinding.apply {
            when (loadState) {
                is LoadState.NotLoading -> when (loadState.endOfPaginationReached) {
                    true -> {
                        //paging to page end
                        loadMoreLoadEndView.visibility = View.VISIBLE
                        loadMoreLoadingView.visibility = View.GONE
                        loadMoreLoadCompleteView.visibility = View.GONE
                        loadMoreLoadFailView.visibility = View.GONE
                    }
                    false -> {
                        //load page complete
                        loadMoreLoadCompleteView.visibility = View.VISIBLE
                        loadMoreLoadingView.visibility = View.GONE
                        loadMoreLoadEndView.visibility = View.GONE
                        loadMoreLoadFailView.visibility = View.GONE
                    }
                }

                is LoadState.Loading -> {
                    //paging, only the loading view is visible
                    loadMoreLoadingView.visibility = View.VISIBLE
                    loadMoreLoadCompleteView.visibility = View.GONE
                    loadMoreLoadEndView.visibility = View.GONE
                    loadMoreLoadFailView.visibility = View.GONE
                }
                is LoadState.Error -> {
                    //load failed, click to retry
                    loadMoreLoadFailView.visibility = View.VISIBLE
                    loadMoreLoadingView.visibility = View.GONE
                    loadMoreLoadCompleteView.visibility = View.GONE
                    loadMoreLoadEndView.visibility = View.GONE
                }
                is LoadState.None -> {
                    loadMoreLoadingView.visibility = View.GONE
                    loadMoreLoadCompleteView.visibility = View.GONE
                    loadMoreLoadEndView.visibility = View.GONE
                    loadMoreLoadFailView.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        loadState: LoadState
    ): LoadMoreViewHolder {
        return LoadMoreViewHolder(
            ActivityFeedLoadMoreBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        ).apply {
            // The listener is attached once per holder and asks the base adapter to retry the
            // failed load, which only has an effect while the failure view is visible.
            viewBinding.loadMoreLoadFailView.setOnClickListener {
                this@LoadMoreEventsAdapter.invokeFailRetry()
            }
        }
    }

    class LoadMoreViewHolder(val viewBinding: ActivityFeedLoadMoreBinding) :
        RecyclerView.ViewHolder(viewBinding.root)

    companion object {
        /**
         * Logger named after the class's simple name, used to trace each state the footer binds.
         */
        val LOG: Logger = LoggerFactory.getLogger(LoadMoreEventsAdapter::class.java.simpleName)
    }

}
