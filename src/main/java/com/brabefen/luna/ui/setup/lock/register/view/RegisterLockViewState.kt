package com.brabefen.luna.ui.setup.lock.register.view

import androidx.annotation.StringRes
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.common.model.UserModel

/**
 * What the lock's registration pages show: the lock and its product image, the user's owned houses to choose
 * from and the chosen one with its lock names, the owners offered, the registering page's message, and the
 * step's outcome (an error, the module's registration check, completion).
 */
data class RegisterLockViewState(
    val lock: Lock,
    val productImageUrl: String,
    val ownedHouseIds: List<String> = emptyList(),
    val houseId: String = "",
    val lockNames: List<String> = emptyList(),
    val owners: List<UserModel> = emptyList(),
    @StringRes val titleRes: Int? = null,
    val isLoading: Boolean = false,
    val error: RegisterLockError? = null,
    val isModuleRegistration: Boolean = false,
    val isComplete: Boolean = false,
    val isRegisterHouseCompleted: Boolean = false,
)
