/*
 * Robolectric tests of the onboarding screens reached from the welcome screen, all run against
 * CloudApiRule's server. They cover the sign-in form, WeChat and Google partner sign-in, the
 * create-account form and the country-code picker. Each test seeds accounts over raw HTTP, sets
 * the regions SupportedCountryCode allows and clears the access token. It then opens activities by
 * building each one from the intent the previous one started, and drives Compose through semantics
 * nodes: SetText for fields and OnClick for buttons. Because the work leaves the main thread,
 * waitUntil idles the main looper and sleeps until a condition holds. signOut resets the shared
 * global state after each test and between rounds of the country loops.
 */
package com.brabefen.luna.onboard.login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.brabefen.luna.AppStart
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.nodes
import com.brabefen.luna.onboard.SetupOnboardActivity
import com.brabefen.luna.onboard.registration.SetupRegistrationActivity
import com.brabefen.luna.onboard.third.party.OnboardThirdPartyActivity
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.GoogleSignInLink
import com.brabefen.luna.standin.GoogleSignInStandIn
import com.brabefen.luna.standin.PartnerSignInStandIn
import com.brabefen.luna.standin.WechatAppStandIn
import com.brabefen.luna.system.notifications.TokenRegistrationWorker
import androidx.work.WorkManager
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.main.keychain.launchFromTheLauncher
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.brabefen.luna.utils.phone.SupportedCountryCode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The sign-in host as the welcome screen's log-in button starts it: the number and password form
 * with its sign-in and forgot-password buttons (signing in itself: LoginViewModelTest).
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * Clears the current user, the saved user id and the country response, all of which are
     * global, so no test sees another's session or regions.
     */
    @After
    fun signOut() {
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
        SupportedCountryCode.countryCodeResponse = null
    }

    @Test
    fun welcomeLogInOpensTheSignInForm() {
        // setup() takes the activity through create, start and resume, and idling the looper lets
        // its first frame compose before the button is searched for.
        val welcome = Robolectric.buildActivity(SetupOnboardActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_secondary_button))
        // The welcome screen's click only records an intent; building LoginActivity from
        // nextStartedActivity is what opens the form.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        // Ten idled 16 ms frames let the form compose before its texts are read.
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        val texts = texts(login.window.decorView)
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.common_password_hint)))
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.onboarding_forgot_password)))
        // The sign-in word has to appear at least twice, once as the title and once on the button.
        assertTrue(texts.toString(), texts.count { it == login.getString(R.string.login_LoginText) } >= 2)
    }

    @Test
    fun signingInThroughTheFormGivesASignedInUser() {
        // Sign-in is allowed only for KR, the region of the account created next.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signIn = listOf("KR"))
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users")
                .post("""{"phone":"+82701234567","firstName":"Dana","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().close()
        // The form is opened signed out.
        LunaConfig.getConfig().accessToken = null
        val welcome = Robolectric.buildActivity(SetupOnboardActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_secondary_button))
        val controller = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()
        val login = controller.get()
        // The region list comes from the view model; the form takes this build's default region (KR) once it shows.
        waitUntil { login.viewModel.uiState.value.countryList.isNotEmpty() }

        // Nodes with SetText are the editable fields, in tree order: the number first, then the
        // password.
        val fields = nodes(login.window.decorView).filter { SemanticsActions.SetText in it.config }
        // The number is typed without a dial code; the form's KR region supplies +82.
        fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("701234567"))
        fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("secret1"))
        repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        signIn(login)

        // A successful sign-in finishes the form and starts FirstTimeSetupActivity.
        waitUntil { login.isFinishing }
        assertEquals(FirstTimeSetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("Dana", User.currentUser()!!.firstName)
        assertTrue(!LunaConfig.getConfig().accessToken.isNullOrEmpty())
    }

    @Test
    fun aWechatAnswerSignsInTheAccountItIsBoundToAfterItsCode() {
        // Each of the two accounts is bound to its own WeChat open id, so the test can tell that
        // only the one matching the installed app signs in.
        partnerBoundAccount("+82701234567", "Dana", "wechat", PartnerSignInStandIn.wechatCode("open-dana"))
        partnerBoundAccount("+82707654321", "Eli", "wechat", PartnerSignInStandIn.wechatCode("open-eli"))
        // The phone's messaging app is signed in with Eli's WeChat account.
        val wechat = installWechat("open-eli")
        signInThroughPartner { signInWithWechat(it, wechat) }
    }

    @Test
    @Config(shadows = [GoogleSignInLink::class])
    fun aGoogleSignInSignsInTheAccountThePhonesGoogleAccountIsBoundToAfterItsCode() {
        partnerBoundAccount("+82701234567", "Dana", "google", PartnerSignInStandIn.googleIdToken("dana@example.com"))
        partnerBoundAccount("+82707654321", "Eli", "google", PartnerSignInStandIn.googleIdToken("eli@example.com"))
        // Registers a device account of type com.google for the second account's address, the one
        // the sign-in is expected to pick.
        shadowOf(AccountManager.get(ApplicationProvider.getApplicationContext())).addAccount(Account("eli@example.com", "com.google"))
        // Without the messaging app the form draws Google's button alone.
        signInThroughPartner { press(partnerButtons(it).single()) }
    }

    @Test
    @Config(shadows = [GoogleSignInLink::class])
    fun aCancelledGoogleSignInStaysOnTheForm() {
        // Setting the flag makes the account picker be dismissed. The assert below expects the
        // flag to be false again once the picker has been asked.
        GoogleSignInStandIn.dismissPicker = true
        val login = openSignInForm()
        press(partnerButtons(login).single())
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        assertTrue("the account picker was not asked", !GoogleSignInStandIn.dismissPicker)
        // A cancelled picker must leave the form open: not finishing, no activity started and no
        // common error.
        assertTrue(!login.isFinishing && shadowOf(login).nextStartedActivity == null && !login.viewModel.uiState.value.commonError)
        assertTrue(texts(login.window.decorView).contains(login.getString(R.string.common_password_hint)))
    }

    @Test
    @Config(shadows = [GoogleSignInLink::class])
    fun theCreateAccountFormsGoogleButtonSignsInTheAccountThePhonesGoogleAccountIsBoundToAfterItsCode() {
        partnerBoundAccount("+82701234567", "Dana", "google", PartnerSignInStandIn.googleIdToken("dana@example.com"))
        partnerBoundAccount("+82707654321", "Eli", "google", PartnerSignInStandIn.googleIdToken("eli@example.com"))
        shadowOf(AccountManager.get(ApplicationProvider.getApplicationContext())).addAccount(Account("eli@example.com", "com.google"))
        // With the messaging app installed, the form draws the WeChat button first and the Google
        // button second.
        installWechat("open-eli")
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signIn = listOf("KR"), signUp = listOf("KR"))
        LunaConfig.getConfig().accessToken = null
        // AppStart.launch opens the welcome screen from the launcher, and its primary button leads
        // to the create-account form.
        val welcome = AppStart.launch()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_primary_button))
        val form = Robolectric.buildActivity(SetupRegistrationActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        // Waits for the partner section's heading, since partnerButtons locates the buttons
        // relative to it.
        waitUntil { texts(form.window.decorView).contains(form.getString(R.string.common_or_continue_with)) }
        // With the messaging app installed the form draws WeChat's button, then Google's.
        val buttons = partnerButtons(form)
        assertEquals(2, buttons.size)
        press(buttons[1])
        // Six text fields on screen mean the code boxes are showing.
        waitUntil { nodes(form.window.decorView).count { SemanticsActions.SetText in it.config } == 6 }
        // Each box gets one digit, with two idled frames after it so each entry is processed
        // before the next one.
        nodes(form.window.decorView).filter { SemanticsActions.SetText in it.config }.forEach {
            it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1"))
            repeat(2) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        }
        // After the code, the profile step offers a skip, and taking it finishes the form.
        waitUntil { texts(form.window.decorView).contains(form.getString(R.string.skip_now)) }
        click(form.window.decorView, form.getString(R.string.skip_now))

        waitUntil { form.isFinishing }
        assertEquals(FirstTimeSetupActivity::class.java.name, shadowOf(form).nextStartedActivity.component?.className)
        assertEquals("Eli", User.currentUser()!!.firstName)
    }

    @Test
    fun aWechatAccountNotYetBoundIsBoundToTheAccountOfThePhoneNumberGivenOnceItsCodeChecks() {
        partnerBoundAccount("+82701234567", "Dana", "wechat", PartnerSignInStandIn.wechatCode("open-dana"))
        // This account has a number but no partner link, and no account holds the open id the
        // installed app returns.
        partnerBoundAccount("+82707654321", "Eli", null, null)
        val third = unboundWechatSignInWithItsCode("707654321")
        // Eli's number already has an account: its code binds the partner to it, and Eli signs in with the password.
        waitUntil { texts(third.window.decorView).contains(third.getString(R.string.id_pelnetro_welcome_back)) }
        // On the welcome-back page, the first and only field filled is the password.
        nodes(third.window.decorView).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("secret1"))
        repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        click(third.window.decorView, third.getString(R.string.id_pelnetro_login))

        waitUntil { third.isFinishing }
        assertEquals("Eli", User.currentUser()!!.firstName)
        // The next sign-in with that open id goes straight to Eli's phone code.
        val again = OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "session").post(
                """{"identifierType":"social","identifier":"wechat","password":"${PartnerSignInStandIn.wechatCode("open-eli")}"}"""
                    .toRequestBody("application/json".toMediaType())
            ).build()
        ).execute().use { it.body!!.string() }
        assertTrue(again, again.contains("+82707654321"))
    }

    @Test
    fun aWechatAccountNotYetBoundMakesANewAccountThroughItsCodeAndProfileUpToTheHouseList() {
        partnerBoundAccount("+82701234567", "Dana", "wechat", PartnerSignInStandIn.wechatCode("open-dana"))
        // No account holds this number here, so its code creates a new account.
        val third = unboundWechatSignInWithItsCode("707654321")
        // No account holds the number: its code signs in a new account, whose profile comes next.
        waitUntil { texts(third.window.decorView).contains(third.getString(R.string.skip_now)) }
        // The profile form's first two fields are the first and last name.
        val names = nodes(third.window.decorView).filter { SemanticsActions.SetText in it.config }
        names[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Eli"))
        names[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Ode"))
        repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        click(third.window.decorView, third.getString(R.string.next))

        waitUntil { third.isFinishing }
        // Opens the activity the finished page started before the new account is checked.
        launchFromTheLauncher(KeychainActivity::class.java, shadowOf(third).nextStartedActivity)
        assertEquals("Eli" to "+82707654321", User.currentUser()!!.firstName to User.currentUser()!!.phoneNumber)
    }

    /**
     * From the sign-in form, a WeChat sign-in for an open id no account is bound to (the cloud asks for the account's
     * identifier): the new account's page takes [number] (of this build's region) and an email, and the code sent to it.
     */
    private fun unboundWechatSignInWithItsCode(number: String): OnboardThirdPartyActivity {
        val wechat = installWechat("open-eli")
        val login = openSignInForm()
        signInWithWechat(login, wechat)
        // The WeChat answer must have made the form start the third-party page before that page
        // can be built.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val third = Robolectric.buildActivity(OnboardThirdPartyActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Waits for at least two fields, the number and the email.
        waitUntil { nodes(third.window.decorView).count { SemanticsActions.SetText in it.config } >= 2 }
        val fields = nodes(third.window.decorView).filter { SemanticsActions.SetText in it.config }
        fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(number))
        fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("eli@example.com"))
        repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        // Creating the account sends a code to the number, and the page then shows six code boxes.
        click(third.window.decorView, third.getString(R.string.create_account))
        waitUntil { nodes(third.window.decorView).count { SemanticsActions.SetText in it.config } == 6 }
        nodes(third.window.decorView).filter { SemanticsActions.SetText in it.config }.forEach {
            it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1"))
            repeat(2) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        }
        return third
    }

    @Test
    fun aCountryPickedFromTheSignInFormsCodeListGivesTheNumberItsCode() {
        // Each round creates its own account without a partner, opens a fresh form allowing three
        // regions and signs out at the end.
        for ((country, phone, name) in listOf(Triple("Sweden", "+46701234567", "Dana"), Triple("Germany", "+4915123456789", "Eli"))) {
            partnerBoundAccount(phone, name, null, null)
            val login = openSignInForm(listOf("KR", "SE", "DE"))
            // The dial-code button's text is the default region's dial code, so clicking that text
            // opens the picker.
            click(login.window.decorView, login.viewModel.uiState.value.defaultCountry!!.dialCode)
            pickCountry(login, country)
            val fields = nodes(login.window.decorView).filter { SemanticsActions.SetText in it.config }
            // drop(3) removes the three-character code, "+46" or "+49", and leaves the local part
            // for the picked country's code to complete.
            fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(phone.drop(3)))
            fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("secret1"))
            repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            signIn(login)

            // The stand-in signs in only the account holding the number sent.
            waitUntil { login.isFinishing }
            // Only the account holding the number as completed by the picked country's code should
            // be signed in.
            assertEquals(name to phone, User.currentUser()!!.firstName to User.currentUser()!!.phoneNumber)
            signOut()
        }
    }

    @Test
    fun aCountryPickedFromTheCreateAccountFormsCodeListGivesTheNewAccountsNumberItsCodeAndRegion() {
        for ((country, phone, region) in listOf(Triple("Sweden", "+46701234567", "SE"), Triple("Germany", "+4915123456789", "DE"))) {
            // Sign-up is allowed in three regions, so the picker offers all three.
            SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signUp = listOf("KR", "SE", "DE"))
            LunaConfig.getConfig().accessToken = null
            val welcome = AppStart.launch()
            click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_primary_button))
            val form = Robolectric.buildActivity(SetupRegistrationActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
            waitUntil { form.viewModel.uiState.value.regionCodePairList != null }
            // regionCodeValue is the text of the dial-code button, so clicking it opens the
            // picker.
            click(form.window.decorView, form.viewModel.uiState.value.regionCodeValue)
            pickCountry(form, country)
            val fields = nodes(form.window.decorView).filter { SemanticsActions.SetText in it.config }
            fields[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(phone.drop(3)))
            fields[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Secret-1a"))
            // The privacy terms' box, the form's last (the news-by-email box comes first).
            nodes(form.window.decorView).last { SemanticsProperties.ToggleableState in it.config }
                .config[SemanticsActions.OnClick].action!!.invoke()
            repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            // Continue must be enabled once the number, the password and the terms box are filled.
            assertTrue("continue is off", form.viewModel.onContinueEnabled())
            click(form.window.decorView, form.getString(R.string.action_continue))
            waitUntil { nodes(form.window.decorView).count { SemanticsActions.SetText in it.config } == 6 }
            nodes(form.window.decorView).filter { SemanticsActions.SetText in it.config }.forEach {
                it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1"))
                repeat(2) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            }

            // The code signs the new account in, as the stand-in made it from the sign-up.
            waitUntil { User.currentUser() != null }
            // The new account's number and region follow the picked country: for Germany, a +49
            // number and DE.
            assertEquals(phone to region, User.currentUser()!!.phoneNumber to User.currentUser()!!.region)
            signOut()
        }
    }

    /**
     * In the form's open country-code list: a search that matches no country shows no row, one for the first three
     * letters of [country] shows its row alone, which is then picked.
     */
    private fun pickCountry(form: Activity, country: String) {
        // The picker is a dialog, so its nodes are searched in the dialog's window rather than the
        // activity's.
        val popup = ShadowDialog.getLatestDialog().window!!.decorView
        // Only these names count as country rows in the search results.
        val names = listOf("Korea, Republic of", "Sweden", "Germany")
        fun search(query: String): List<String> {
            // Types into the popup's first text field, the search box, then idles five frames so
            // the filtered list composes.
            nodes(popup).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(query))
            repeat(5) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            return texts(popup).filter { it in names }
        }
        assertTrue(texts(popup).contains(form.getString(R.string.create_contact_country_code_picker_title)))
        assertEquals(emptyList<String>(), search("zzz"))
        // The first three letters in lowercase, "swe" or "ger", must leave only that country's
        // row.
        assertEquals(listOf(country), search(country.take(3).lowercase()))
        click(popup, country)
        // Picking a row must close the dialog.
        assertTrue("the list stays open", !ShadowDialog.getLatestDialog().isShowing)
    }

    /** The sign-in form as a new user opens it: from the launcher, the welcome screen's log-in button. */
    private fun openSignInForm(countries: List<String> = listOf("KR")): LoginActivity {
        // The sign-in regions vary per test, while sign-up stays KR.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signIn = countries, signUp = listOf("KR"))
        LunaConfig.getConfig().accessToken = null
        val welcome = AppStart.launch()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_secondary_button))
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        waitUntil { login.viewModel.uiState.value.countryList.isNotEmpty() }
        return login
    }

    /** The form's partner sign-in buttons, left to right: what can be pressed below its "or continue with" line. */
    private fun partnerButtons(login: Activity): List<SemanticsNode> {
        val all = nodes(login.window.decorView)
        // single() fails unless the heading is drawn exactly once.
        val line = all.single { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == login.getString(R.string.common_or_continue_with) }
        }
        // Keeps the clickable nodes lower on screen than the heading and sorts them by x, so
        // WeChat's button comes before Google's when both are shown.
        return all.filter { SemanticsActions.OnClick in it.config && it.positionInRoot.y > line.positionInRoot.y }.sortedBy { it.positionInRoot.x }
    }

    /** Presses the form's sign-in button: the clickable one of the nodes that show the sign-in word (the title shows it too). */
    private fun signIn(login: LoginActivity) {
        val button = nodes(login.window.decorView).filter { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == login.getString(R.string.login_LoginText) }
        }.mapNotNull { n ->
            var node: SemanticsNode? = n
            while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
            node
        }.last()
        // The button must not be disabled before it is pressed.
        assertTrue(SemanticsProperties.Disabled !in button.config)
        button.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun press(button: SemanticsNode) {
        button.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling the looper after the press lets the click's work run before the caller checks
        // anything.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens the sign-in form from the launcher, starts a partner sign-in there, enters the code the cloud then
     * asks for (sent to Eli's phone) and checks that Eli is signed in, with the push token's registration queued.
     */
    private fun signInThroughPartner(start: (LoginActivity) -> Unit) {
        val login = openSignInForm()
        start(login)
        // The partner sign-in must lead to six code boxes on the form itself.
        waitUntil { nodes(login.window.decorView).count { SemanticsActions.SetText in it.config } == 6 }
        nodes(login.window.decorView).filter { SemanticsActions.SetText in it.config }.forEach {
            it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1"))
            repeat(2) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        }

        waitUntil { login.isFinishing }
        assertEquals(FirstTimeSetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("Eli", User.currentUser()!!.firstName)
        // A successful sign-in must have enqueued work tagged with TokenRegistrationWorker's class
        // name.
        assertTrue(WorkManager.getInstance(login).getWorkInfosByTag(TokenRegistrationWorker::class.java.name).get().isNotEmpty())
    }

    /** The phone's messaging app, installed and signed with the certificate the SDK checks (the SDK's own record of it). */
    private fun installWechat(openId: String): WechatAppStandIn {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Reads the SDK's private static signature field by reflection, so the installed package
        // carries exactly the certificate the SDK compares against.
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // Registering the package with Robolectric's package manager makes the messaging app
        // appear installed to the SDK.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WechatAppStandIn.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = WechatAppStandIn.PACKAGE }
            signatures = arrayOf(Signature(certificate))
        })
        return WechatAppStandIn(app, openId)
    }

    /**
     * Presses the form's WeChat button (with the messaging app installed, the first of two, Google's beside it): the
     * SDK's request goes to the messaging app, whose answer the SDK delivers to the app's entry activity.
     */
    private fun signInWithWechat(login: LoginActivity, wechat: WechatAppStandIn) {
        val buttons = partnerButtons(login)
        // The form must show two partner buttons, and the first one, WeChat's, is pressed.
        assertEquals(2, buttons.size)
        press(buttons[0])
        // Hands the intent the SDK started to the messaging app, which must accept it and send
        // back its answer.
        assertTrue(wechat.answer(shadowOf(login).nextStartedActivity))
        ShadowLooper.idleMainLooper()
        // The answer opens the activity it names, as the phone's manifest registers it.
        val answer = shadowOf(login).nextStartedActivity
        // Resolves the answer intent through the manifest to the entry activity's class, then
        // builds that activity with the intent so the SDK can deliver the answer.
        val entry = login.packageManager.resolveActivity(answer, 0)!!.activityInfo
        Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity::class.java), answer).setup()
    }

    /** An account with this phone number, to which the partner account of [code] is linked (none without one). */
    private fun partnerBoundAccount(phone: String, name: String, partner: String?, code: String?) {
        val http = OkHttpClient()
        val session = http.newCall(
            Request.Builder().url(server.baseUrl() + "users")
                .post("""{"phone":"$phone","firstName":"$name","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { it.header("x-access-token")!! }
        // Without a partner, only the account is created.
        if (partner == null) return
        // A PUT links the partner account behind code to the account just created.
        http.newCall(
            Request.Builder().url(server.baseUrl() + "users/linkedaccounts/$partner").header("x-access-token", session)
                .put("""{"code":"$code"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().close()
    }

    private fun waitUntil(done: () -> Boolean) {
        // Sets a 10 s deadline; each round idles one 16 ms frame and sleeps 10 ms so background
        // work can move on. The final check fails the test if the condition never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue("not reached within 10 s", done())
    }

    private fun click(root: View, text: String) {
        // Clicks through the shared helper, then idles the main looper so the click's effects run.
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
