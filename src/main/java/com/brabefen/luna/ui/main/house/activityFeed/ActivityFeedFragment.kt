package com.brabefen.luna.ui.main.house.activityFeed

import com.brabefen.luna.R

/**
 * The key of the date a date row keeps on its view, which the feed's scroll listener reads back.
 * View tag keys passed to setTag(int, Object) must be resource ids.
 */
const val DATE_TITLE_TAG = R.id.activity_feed_event_date
