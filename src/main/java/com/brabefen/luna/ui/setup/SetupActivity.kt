package com.brabefen.luna.ui.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.onboard.registration.SetupRegistrationActivity

/**
 * A new user's setup, opened from the legacy welcome screen with the path the user took (the
 * onboarding type): the account is made first (the registration screens, which go on to the first
 * sync), and this screen ends with the registration's result.
 */
class SetupActivity : AppCompatActivity() {

    private val registration = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        setResult(result.resultCode)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            registration.launch(Intent(this, SetupRegistrationActivity::class.java))
        }
    }

    companion object {
        const val EXTRA_ONBOARDING_TYPE = "onboardingType"

        @JvmStatic
        fun createIntentForNewUser(context: Context?, onboardingType: Int): Intent =
            Intent(context, SetupActivity::class.java).putExtra(EXTRA_ONBOARDING_TYPE, onboardingType)
    }
}
