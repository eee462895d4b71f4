package com.brabefen.luna.system.notifications.handler.v3

import com.brabefen.luna.system.notifications.handler.UnversionedGcmMessageHandler

/** Version-3 pushes: the app reads the same fields from them (title, message, houseID) as from unversioned ones. */
class GcmMessageHandlerV3 : UnversionedGcmMessageHandler()
