package com.brabefen.luna.main.home

import androidx.appcompat.app.AppCompatActivity

/** Base of the screens drawn entirely with Compose (setContent in onCreate). */
abstract class BaseComposeActivity : AppCompatActivity()
