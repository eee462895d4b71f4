/*
 * Carries a list of events with a paging string and pulls the end query parameter out of that
 * string.
 */
package com.quabevan.network.model

import android.net.Uri

class EventsWrapper(
        var endStr: String? = null,
        var events: List<Event>? = emptyList()

) {
    val endParameter: String? get() {
        return endStr?.let {
            if (it.isNotEmpty()) {
                // For "/events?end=abc" this yields "abc"; an empty string or a blank parameter
                // gives null.
                val param: String? = Uri.parse(endStr).getQueryParameter("end")
                if (param?.isNotBlank() == true) {
                    return@let param
                } else {
                    return@let null
                }
            } else {
                return@let null
            }
        }
    }

    private companion object
}
