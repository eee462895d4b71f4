/*
 * Binds the date header rows of the feed's multi-type adapter. onCreate inflates the date row
 * layout, and onBind fills it from a BaseEntity.DateEntity. Each bound row also stores its title
 * as a view tag under DATE_TITLE_TAG. The fragment's scroll listener reads that tag to update the
 * date indicator.
 */
package com.brabefen.luna.ui.main.house.activityFeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.databinding.ItemActivityFeedDateBinding
import com.brabefen.luna.ui.main.house.activityFeed.DATE_TITLE_TAG
import com.chad.library.adapter4.BaseMultiItemAdapter
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 1)
class DateOnMultiItem : BaseMultiItemAdapter.OnMultiItem<BaseEntity, DateOnMultiItem.DateViewHolder>() {

    @StabilityInferred(parameters = 0)
    class DateViewHolder(val viewBinding: ItemActivityFeedDateBinding) :
        RecyclerView.ViewHolder(viewBinding.root)

    override fun onBind(holder: DateViewHolder, position: Int, item: BaseEntity?) {
        val dateItemEntity = item

        if (dateItemEntity is BaseEntity.DateEntity) {
            val date = dateItemEntity.title
            // Set on every bind, because a recycled view still holds the tag of its previous row.
            holder.itemView.setTag(DATE_TITLE_TAG, date)

            holder.viewBinding.dateTitle.text = date

            // Hide underline for the first date item
            if (position == 0) {
                holder.viewBinding.dateUnderline.visibility = View.GONE
            } else {
                // Needed because a recycled view may come from position 0 with its underline
                // hidden.
                holder.viewBinding.dateUnderline.visibility = View.VISIBLE
            }
        } else {
            // Any item that is not a DateEntity, including null, is only logged. The view keeps
            // what it showed before.
            LOG.warn("Invalid data type or data is null")
        }
    }

    override fun onCreate(context: Context, parent: ViewGroup, viewType: Int): DateViewHolder {
        val binding = ItemActivityFeedDateBinding.inflate(LayoutInflater.from(context), parent, false)
        return DateViewHolder(binding)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DateOnMultiItem::class.java.simpleName)
    }
}
