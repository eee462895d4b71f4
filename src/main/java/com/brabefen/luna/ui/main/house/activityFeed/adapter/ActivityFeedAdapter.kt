package com.brabefen.luna.ui.main.house.activityFeed.adapter

import com.chad.library.adapter4.BaseMultiItemAdapter

/** The activity feed's rows: a day's date heading, or an event of that day. */
class ActivityFeedAdapter : BaseMultiItemAdapter<BaseEntity>() {

    init {
        addItemType(DATE_TYPE, DateOnMultiItem())
            .addItemType(EVENT_TYPE, EventOnMultiItem())
            .onItemViewType { position, list ->
                when (list[position]) {
                    is BaseEntity.DateEntity -> DATE_TYPE
                    is BaseEntity.EventEntity -> EVENT_TYPE
                }
            }
    }

    private companion object {
        const val DATE_TYPE = 0
        const val EVENT_TYPE = 1
    }
}
