package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import base.LunaBaseActivity

/** Base of the remote factory reset screens: back goes through [onPerformBackPress]. */
abstract class AAELunaBaseActivity : LunaBaseActivity()
