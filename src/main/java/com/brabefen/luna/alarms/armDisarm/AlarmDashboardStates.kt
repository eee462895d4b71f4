package com.brabefen.luna.alarms.armDisarm

/**
 * How much of the alarm the current user may arm and disarm.
 */
enum class AccessState {
    FULL_ACCESS,
    GUEST_ACCESS_ALL_AREAS,
    GUEST_ACCESS_SINGLE_AREA,
    NO_ACCESS,
}

enum class AlarmDashboardDialogState {
    NONE,
    SHOW_ADD_SENSORS_DIALOG,
    SHOW_AREA_TOOL_TIP,
    SHOW_DISARM_ALARM_DIALOG,
    SHOW_FAILED_TO_ARM_SNACK,
    DISABLING_TEST_MODE,
}

enum class AreaModalState {
    HIDDEN,
    SHOW_AREA_MODAL,
    SHOW_ERROR,
    SHOW_LOADING,
}

/**
 * Which arming icons the dashboard shows, from the arm states of the areas.
 */
enum class IconSetState {
    ALARM,
    AWAY,
    AWAY_ARMING,
    AWAY_PROCESSING,
    DISABLED,
    DISARMED,
    DISARMED_PROCESSING,
    HOME,
    HOME_ARMING,
    HOME_PROCESSING,
    NEUTRAL,
    SYSTEM_AREA_AWAY_ARMING,
    SYSTEM_AREA_HOME_ARMING,
    SYSTEM_AREA_HOME_AWAY_ARMING,
}

enum class AlarmType {
    ALARM,
    FIRE_ALARM,
    PANIC_ALARM,
}

enum class IconType {
    AWAY,
    DISARM,
    HOME,
}

enum class ArmIconState {
    ARMING,
    DISABLED,
    ENABLED,
    HIGHLIGHTED,
    LOADING,
}
