/*
 * Models one third-party login type and whether it is linked; when isLinked is missing from
 * serialized input, it falls back to false.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount.model

import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Serializable
data class LinkedAccountModel(
    val type: LoginType,
    @SerialName("isLinked") val isLinked: Boolean = false
) {
    companion object {
        /**
         * The logger is named after the class's simple name.
         */
        val LOG: Logger = LoggerFactory.getLogger(LinkedAccountModel::class.simpleName)

        fun generateList(): List<LinkedAccountModel> {
            // Always returns a new empty list.
            return mutableListOf()
        }
    }
}
