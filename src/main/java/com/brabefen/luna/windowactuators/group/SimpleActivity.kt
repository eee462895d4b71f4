package com.brabefen.luna.windowactuators.group

import androidx.appcompat.app.AppCompatActivity

/** A plain base for the window group screens that host their own Compose content. */
open class SimpleActivity : AppCompatActivity()
