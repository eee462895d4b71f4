package com.brabefen.luna.iam

/** An in-app marketing campaign the user can open: its id and the page it links to. */
data class Campaign(val id: String, val linkUrl: String)
