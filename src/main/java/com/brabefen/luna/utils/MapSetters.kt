package com.brabefen.luna.utils

/** Puts [value] under [key] unless it is null or empty; the key keeps any earlier value then. */
fun setIfNotEmptyString(map: MutableMap<String, String?>, key: String, value: String?) {
    if (!value.isNullOrEmpty()) {
        map[key] = value
    }
}

/** Puts [value] under [key] unless it is null. */
fun setIfNotNull(map: MutableMap<String, String?>, key: String, value: String?) {
    if (value != null) {
        map[key] = value
    }
}
