package com.brabefen.luna.database

/** The database of the cached account data: houses, locks, users, rules and devices. */
class ModelDatabase
