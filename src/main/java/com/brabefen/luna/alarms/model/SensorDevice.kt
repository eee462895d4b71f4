package com.brabefen.luna.alarms.model

/**
 * Marks the alarm devices that detect something in an area (contacts, motion, break-in and smoke
 * sensors), as opposed to sirens, keypads, buttons and fobs.
 */
interface SensorDevice
