/*
 * Plain Gson-mapped IGlobalConfig holder; convert returns an existing GlobalConfigData unchanged
 * and copies any other implementation's api into a new one.
 */
package com.brabefen.luna.system.globalconfig

import com.google.gson.annotations.SerializedName

data class GlobalConfigData(@SerializedName("api") override val api: String) : IGlobalConfig {

    companion object {
        fun convert(original: IGlobalConfig) =
            if (original is GlobalConfigData) original else GlobalConfigData(original)
    }

    constructor(original: IGlobalConfig) : this(
        api = original.api
    )
}
