package com.brabefen.luna.model.livedata

/** A value loaded for a screen, with its [status] and a message. */
data class Resource<out T>(@JvmField val status: Status, @JvmField val data: T?, @JvmField val message: String?) {
    companion object {
        fun <T> success(data: T?, message: String? = null): Resource<T> = Resource(Status.SUCCESS, data, message)

        fun <T> error(message: String?, data: T? = null): Resource<T> = Resource(Status.ERROR, data, message)

        fun <T> loading(data: T? = null, message: String? = null): Resource<T> = Resource(Status.LOADING, data, message)
    }
}
