/*
 * Fetches the global configuration with a GET; callers check the raw Response's status and body.
 */
package com.brabefen.luna.system.globalconfig.http

import com.brabefen.luna.system.globalconfig.GlobalConfigData
import retrofit2.Response
import retrofit2.http.GET

/** The global-config endpoint. */
interface GlobalConfigAPI {
    @GET("config")
    suspend fun getGlobalConfig(): Response<GlobalConfigData>
}
