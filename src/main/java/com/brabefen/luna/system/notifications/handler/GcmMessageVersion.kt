package com.brabefen.luna.system.notifications.handler

/** The payload versions a push message may carry in its "version" field. */
enum class GcmMessageVersion(val value: String?) {
    VERSION_1("1"),
    VERSION_2("2"),
    VERSION_3("3"),
    UNVERSIONED(null);

    companion object {
        /** The version named by a message's "version" field; anything unknown is UNVERSIONED. */
        @JvmStatic
        fun fromValue(value: String?): GcmMessageVersion =
            entries.firstOrNull { it.value != null && it.value == value } ?: UNVERSIONED
    }
}
