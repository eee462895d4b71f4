package com.brabefen.luna.main.home

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens whose whole content is set with Compose.
 */
abstract class BaseComposeActivity : AppCompatActivity()
