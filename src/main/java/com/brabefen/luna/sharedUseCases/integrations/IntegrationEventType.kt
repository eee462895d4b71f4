package com.brabefen.luna.sharedUseCases.integrations

/** Events a lock or alarm integration can react to. */
enum class IntegrationEventType {
    LOCK_UNLOCKED,
    LOCK_TAMPERED,
    LOCK_DOORBELL_PRESSED,
    ALARM_AREA_STATE_CHANGED,
    ALARM_AREA_TRIGGERED,
    ALARM_SYSTEM_STATE_CHANGED,
    ALARM_PANIC_BUTTON_PRESSED,
    ALARM_SMOKE_SENSOR_TRIGGERED,
    ALARM_SENSOR_ACTIVATED,
    ALARM_DOORBELL_PRESSED,
    ALARM_SYSTEM_TAMPERED
}
