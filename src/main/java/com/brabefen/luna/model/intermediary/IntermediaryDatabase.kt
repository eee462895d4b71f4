package com.brabefen.luna.model.intermediary

/** The database of app-wide data that outlives an account, such as the feature toggles. */
class IntermediaryDatabase
