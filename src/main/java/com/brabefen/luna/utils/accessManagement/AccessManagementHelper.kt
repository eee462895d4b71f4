package com.brabefen.luna.utils.accessManagement

import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.doorbell.Doorbell
import com.google.common.collect.ArrayListMultimap

/**
 * The devices of a user's access screen: [displayList] has a row each (a doorbell on a lock shows in its lock's row),
 * [masterList] every device whose access is worked out, and [pairedDoorbellMap] each lock's doorbells by lock id.
 */
data class AccessManagementHelper(
    val displayList: List<AAEDevice>,
    val masterList: List<AAEDevice>,
    val pairedDoorbellMap: ArrayListMultimap<String, Doorbell>,
)
