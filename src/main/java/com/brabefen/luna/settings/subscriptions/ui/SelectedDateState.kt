package com.brabefen.luna.settings.subscriptions.ui

/** Where the cloud videos of the chosen day stand. */
sealed interface SelectedDateState {
    /** The day's videos are being fetched. */
    data object Loading : SelectedDateState

    /** The days with videos are listed for a choice. */
    data object Listed : SelectedDateState

    /** The day's videos are fetched. */
    data object Loaded : SelectedDateState
}
