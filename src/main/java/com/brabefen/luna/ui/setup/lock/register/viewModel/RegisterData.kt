package com.brabefen.luna.ui.setup.lock.register.viewModel

import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.common.model.UserModel

/**
 * What the lock's registration works on: the house it goes to (an empty id until one is chosen or created),
 * the lock, the owners to add, the serials of the unowned locks the scan found, the product's image and the
 * message shown when the lock's module is not registered.
 */
data class RegisterData(
    var house: House,
    val lock: Lock,
    var owners: HashSet<UserModel>,
    val scannedLocks: List<String>,
    val productImageUrl: String,
    val failedToRegisterMessage: String?,
)
