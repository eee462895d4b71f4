package com.brabefen.ble2.proto

/** What a Unity module reports of the lock it is fitted to: that lock's product id and product type id. */
data class UnityHostLockInfo(val productID: Int, val productTypeID: Int)
