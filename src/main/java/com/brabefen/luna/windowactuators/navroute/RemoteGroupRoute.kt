/*
 * Screens of the remote group flow: the remote list and the group selection list.
 */
package com.brabefen.luna.windowactuators.navroute

enum class RemoteGroupRoute {
    REMOTE_LIST,
    SELECT_GROUP_LIST
}
