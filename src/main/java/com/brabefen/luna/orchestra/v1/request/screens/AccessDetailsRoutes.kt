/*
 * Defines the access-request routes and builds their path strings. Each constant's vararg
 * arguments become navArgs, path appends them as query placeholders, and pathWithArguments fills
 * those placeholders in. Errors builds concrete error paths on top of ACCESS_REQUEST_ERROR.
 */
package com.brabefen.luna.orchestra.v1.request.screens

import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument

enum class AccessDetailsRoutes(vararg val args : NamedNavArgument) : Routeable, Argumented {
    ACCESS_REQUEST_DETAILS,
    CHOOSE_DOOR,
    LOCK_INSTRUCTIONS,
    ACCESS_REQUEST_ERROR(
        navArgument("errorType") {
            // When no errorType is supplied, the destination receives "UNKNOWN_ERROR".
            defaultValue = AccessDetailsRoutes.Errors.UNKNOWN_ERROR.name
        }
    );
    override val navArgs: List<NamedNavArgument> = args.toList()

    /**
     * For example, ACCESS_REQUEST_ERROR gives "ACCESS_REQUEST_ERROR?errorType={errorType}".
     */
    override val path: String get() = if(navArgs.isEmpty()) {
        this.name
    } else {
        "${this.name}?${navArgs.joinToString("&"){ "${it.name}={${it.name}}" }}"
    }

    override fun pathWithArguments(argsMap: Map<String, String>): String {
        var path = this.path

        // Plain text replacement: a key with no matching placeholder leaves the path unchanged.
        argsMap.forEach {
            path = path.replace("{${it.key}}", it.value)
        }

        return path
    }

    enum class Errors : Routeable {
        SAVE_ERROR,
        DELETE_ERROR,
        APPROVE_ERROR_GENERAL,
        APPROVE_ERROR_LOCK_OFFLINE,
        DENY_ERROR,
        REVOKE_ERROR,
        UNKNOWN_ERROR;

        /**
         * For example, DENY_ERROR.path is "ACCESS_REQUEST_ERROR?errorType=DENY_ERROR".
         */
        override val path: String
            get() = ACCESS_REQUEST_ERROR.pathWithArguments(mapOf("errorType" to this.name))
    }
}
