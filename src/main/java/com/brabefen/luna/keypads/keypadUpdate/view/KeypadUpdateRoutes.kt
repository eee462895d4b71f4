/*
 * Lists the route names for the keypad update screens, including success and no-network error
 * states.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

enum class KeypadUpdateRoutes {
    CHECKING_UPDATES,
    UP_TO_DATE,
    NEED_TO_UPDATE,
    UPDATING,
    UPDATE_SUCCESS,
    NO_NETWORK_ERROR
}
