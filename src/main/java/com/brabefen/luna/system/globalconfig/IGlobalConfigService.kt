package com.brabefen.luna.system.globalconfig

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** What a client bound to GlobalConfigService may ask it (in-process binding). */
interface IGlobalConfigService : IInterface {

    fun getGlobalConfig(apiKey: String, accessToken: String?, forceUpdate: Boolean): GlobalConfig?

    /** The service's side of the binding. */
    abstract class Stub : Binder(), IGlobalConfigService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.brabefen.luna.system.globalconfig.IGlobalConfigService"

            /** The service behind [binder], when it runs in this process. */
            @JvmStatic
            fun asInterface(binder: IBinder?): IGlobalConfigService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IGlobalConfigService
        }
    }
}
