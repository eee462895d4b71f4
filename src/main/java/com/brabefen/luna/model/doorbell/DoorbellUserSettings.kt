package com.brabefen.luna.model.doorbell

/** The signed-in user's own settings of a doorbell; Doorbell keeps them across updates. */
class DoorbellUserSettings
