/*
 * Drives OnboardVerifyViewModel against the server started by CloudApiRule. A real sign-up
 * followed by phone validation produces the step token the view model needs. Typing six digits
 * then either verifies the phone and signs the account in, or flags the code as incorrect when the
 * server does not know the token. Digits go in one box at a time through updateCode, and
 * typeAndWait waits on uiState until one of the two outcomes appears.
 */
package com.brabefen.luna.onboard.common.vm

import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The code sent to a new account's phone number, typed into the verification screen's boxes. */
@RunWith(RobolectricTestRunner::class)
class OnboardVerifyViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * The current user is set on the User class, not on an instance, so it is cleared after each
     * test to keep sessions from leaking into the next one.
     */
    @After
    fun tearDown() = User.setCurrentUser(null)

    private val phone = "+46701234567"
    private val repository by lazy { UserSettingRepository(BrabeFenAPIRestAdapter.getAPI()) }

    /**
     * The two false flags and OnboardFlowType.SIGNUP select the new-account flow; IO dispatching
     * lets the view model's work run while the test thread blocks.
     */
    private fun verify(stepToken: String) =
        OnboardVerifyViewModel(stepToken, phone, false, false, OnboardFlowType.SIGNUP, repository, UserRepository(BrabeFenAPIRestAdapter.getAPI()), RecaptchaHelper(), Dispatchers.IO)

    /**
     * Types each character into the box at its index, then blocks for up to 10 s until a state
     * carries a one-time event or the incorrect-code flag. A timeout throws and fails the test.
     */
    private fun OnboardVerifyViewModel.typeAndWait(code: String): OTPUiState {
        code.forEachIndexed { i, c -> updateCode(i, c.toString()) }
        return runBlocking { withTimeout(10_000) { uiState.first { it.oneTimeEvent != null || it.incorrectVerifyCode } } }
    }

    @Test
    fun theSentCodeSignsTheNewAccountIn() = runBlocking {
        val signUp = repository.signup("phone", phone, "secret1", null, "SE", null, "app") as AuResult.Success
        // Phone validation exchanges the sign-up's step token for the one the verification screen
        // expects.
        val sent = repository.phoneValidation(signUp.value.stepToken, phone, RecaptchaHelper(), false) as AuResult.Success

        val state = verify(sent.value.stepToken).typeAndWait("123456")

        assertTrue(state.oneTimeEvent is OnboardVerifyViewModel.OneTimeEvent.PhoneVerified)
        // A verified phone must leave an access token in the config and a current user set.
        assertNotNull(LunaConfig.getConfig().accessToken)
        assertNotNull(User.currentUser())
    }

    @Test
    fun aCodeForAnUnknownStepIsRefusedAndCleared() {
        val vm = verify("no-such-step")
        assertTrue(vm.typeAndWait("123456").incorrectVerifyCode)
        // After the reset, all six boxes must be empty strings again.
        vm.resetIncorrectVerifyCode()
        assertEquals(List(6) { "" }, vm.uiState.value.stringList)
    }
}
