/*
 * Shows a web page with a title for one of two scenarios, chosen by an enum placed in the
 * launching intent. It also relays a WeChat account binding started from the screen. createIntent
 * stores the scenario, and onCreate reads it back and maps it through buildScenarioContent to a
 * branded URL and a string resource. The third-party auth helper reports success or failure
 * through this activity's listener methods, which pass the code or error message to the view model
 * for the web view.
 */
package com.brabefen.luna.ui.common.lostphone

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class LostPhoneActivity : ComponentActivity(), ThirdPartyAccountAuthResponseListener {
    private val viewModel: LostPhoneViewModel by viewModels()

    @Inject lateinit var brandedUrlCreator: BrandedUrlCreator
    @Inject lateinit var thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The intent must carry a LostPhoneScenario under SCENARIO, as createIntent provides,
        // because the cast does not accept a missing value.
        val scenario = intent.getSerializableExtra(SCENARIO) as LostPhoneScenario

        val (url, title) = buildScenarioContent(scenario)

        setContent {
            LostPhoneScreen(
                viewModel = viewModel,
                url = url,
                title = title,
                loginWithWeChat = {
                    thirdPartyAccountAuthHelper.registerThirdPartyAccount(this@LostPhoneActivity)
                    thirdPartyAccountAuthHelper.addThirdPartyAccountAuthResponseListener(
                        LostPhoneActivity::class.java.simpleName,
                        this@LostPhoneActivity
                    )
                    thirdPartyAccountAuthHelper.bindThirdPartyAccount(
                        this@LostPhoneActivity,
                        LostPhoneActivity::class.java.simpleName
                    )
                },
                close = { finish() }
            )
        }
    }

    /**
     * Only the code is forwarded, and the login type is not used.
     */
    override fun onThirdPartyAccountResponse(loginType: LoginType, code: String) {
        viewModel.updateJavascriptToWebView(code = code)
    }

    override fun onWechatAuthError(exception: ThirdPartyAccountAuthException) {
        viewModel.updateJavascriptToWebView(errMsg = exception.message)
    }

    /**
     * The when covers both enum values, so each scenario yields a URL and title pair. For example,
     * ACCOUNT_MANAGEMENT gives the branded MANAGE_ACCOUNT URL and the account-management
     * description.
     */
    internal fun buildScenarioContent(lostPhoneScenario: LostPhoneScenario): Pair<String, String> = when (lostPhoneScenario) {
        LostPhoneScenario.LOST_PHONE -> brandedUrlCreator.getBrandedUri(Urls.LOST_PHONE).toString() to getString(R.string.lost_phone_sign_out_desc)
        LostPhoneScenario.ACCOUNT_MANAGEMENT -> brandedUrlCreator.getBrandedUri(Urls.MANAGE_ACCOUNT).toString() to getString(R.string.lost_phone_account_management_desc)
    }

    companion object {
        fun createIntent(context: Context, scenario: LostPhoneScenario): Intent {
            val intent = Intent(context, LostPhoneActivity::class.java)
            intent.putExtra(SCENARIO, scenario)
            return intent
        }

        enum class LostPhoneScenario {
            LOST_PHONE,
            ACCOUNT_MANAGEMENT
        }
    }
}

/**
 * This key is shared by createIntent, which writes the scenario extra, and onCreate, which reads
 * it.
 */
private const val SCENARIO = "SCENARIO"
