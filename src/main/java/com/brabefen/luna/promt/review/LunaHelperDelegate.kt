package com.brabefen.luna.promt.review

import android.content.Context

/** Asks the store for its in-app review flow on the screen of [context]. */
interface LunaHelperDelegate {
    fun showLunaInAppReviewDialogRequest(context: Context)
}
