package com.brabefen.luna.orchestra.util.recycler

/** What the user did on a list row: a click, or a change of the row's value. */
sealed class UserAction {
    abstract val identifier: Any?

    data class Click(
        override val identifier: Any?,
        val actionType: Any? = null,
        val data: Any? = null,
        val data1: Any? = null
    ) : UserAction()

    data class Modification(
        override val identifier: Any?,
        val value: Any?,
        val extra: Any? = null
    ) : UserAction()
}
