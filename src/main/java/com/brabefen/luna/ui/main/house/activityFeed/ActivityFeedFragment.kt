package com.brabefen.luna.ui.main.house.activityFeed

import com.brabefen.luna.R

/**
 * View tag keys passed to setTag(int, Object) must be resource ids, so an existing id is reused as
 * the key.
 */
const val DATE_TITLE_TAG = R.id.activityFeedFragment
