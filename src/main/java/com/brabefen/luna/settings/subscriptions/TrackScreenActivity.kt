package com.brabefen.luna.settings.subscriptions

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.slf4j.LoggerFactory

/** An activity of the subscription pages that notes in the log each time its screen is shown. */
open class TrackScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        logger.debug("screen shown: {}", javaClass.simpleName)
    }

    private companion object {
        val logger = LoggerFactory.getLogger(TrackScreenActivity::class.java.simpleName)
    }
}
