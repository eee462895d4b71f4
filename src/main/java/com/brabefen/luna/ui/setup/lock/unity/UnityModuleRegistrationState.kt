package com.brabefen.luna.ui.setup.lock.unity

/** Where a Unity module's registration check leads: done, or the user must follow the registration instructions first. */
enum class UnityModuleRegistrationState {
    RegistrationSuccess,
    ShowRegistrationInstruction
}
