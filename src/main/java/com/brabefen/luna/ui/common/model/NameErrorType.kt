package com.brabefen.luna.ui.common.model

/** Why a name typed by the user is refused. */
enum class NameErrorType {
    ALL_EMPTY_SPACE,
    EXCEED_LENGTH_LIMIT,
    SPECIAL_CHARACTER,
    EXCEED_LENGTH_LIMIT_AND_SPECIAL_CHARACTER
}
