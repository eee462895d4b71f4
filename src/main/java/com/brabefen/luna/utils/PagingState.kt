package com.brabefen.luna.utils

/** Where a paged list stands: loading, the last load's error, and whether both ends have been reached. */
data class PagingState(
    val isLoading: Boolean = false,
    val error: Throwable? = null,
    val endOfPaginationReached: Boolean = false
)
