/*
 * Runs the smart alerts screen. It sets up the header, list, empty text and end banner, then asks
 * SmartAlertViewModel to fetch on every resume. While the screen is started, UiStateEmitter
 * collects the view model's uiState and writes into binding, smartAlerts and adapter, so
 * setupViews must run before collection starts. The device ID from the starting intent is passed
 * on to the new alert screen.
 */
package com.brabefen.luna.ui.smartAlerts.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.databinding.ActivitySmartAlertsBinding
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.smartAlerts.adapter.SmartAlertsAdapter
import com.brabefen.luna.ui.smartAlerts.viewmodel.SmartAlertViewModel
import com.brabefen.luna.utils.BrabeFenUtils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class SmartAlertsActivity : BaseActivity() {

    companion object {
        private val logger = LoggerFactory.getLogger(SmartAlertsActivity::class.java)
        const val KEY_DEVICE_ID = "deviceID"
        @JvmStatic
        fun createIntent(context: Context, deviceId: String?): Intent {
            return Intent(context, SmartAlertsActivity::class.java)
                .putExtra(KEY_DEVICE_ID, deviceId)
        }
    }

    private val viewModel: SmartAlertViewModel by viewModels()

    /**
     * Public so UiStateEmitter can change views; it is set in onCreate, and reading it before then
     * throws.
     */
    lateinit var binding: ActivitySmartAlertsBinding
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator
    /**
     * Rows for the list, handed to the adapter; UiStateEmitter clears and refills this list in
     * place and then notifies the adapter.
     */
    val smartAlerts: MutableList<SmartAlert> = mutableListOf()
    val adapter: SmartAlertsAdapter by lazy { createAdapter() }
    private fun createAdapter() = SmartAlertsAdapter(smartAlerts)

    private fun setupViews() {
        val screenSizeInDip = BrabeFenUtils.dpToPx(25, resources.displayMetrics)
        binding.smartalertsHeader.headerActionBarTitle.setText(R.string.SmartAlerts)
        // Width and height get the same converted value, so the header button is square.
        binding.smartalertsHeader.headerActionBarButton.layoutParams.width = screenSizeInDip
        binding.smartalertsHeader.headerActionBarButton.layoutParams.height = screenSizeInDip
        binding.smartalertsHeader.headerActionBarButton.setImageDrawable(
                ContextCompat.getDrawable(this , R.drawable.ic_thermostat_settings_gear_icon)
        )
        binding.smartalertsHeader.headerBackButtonRipple.setOnClickListener { onPerformBackPress() }
        binding.alertRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.alertRecyclerView.adapter = adapter
        binding.emptyView.setText(R.string.schedule_events_helper_text)
        binding.smartAlertSwipeRefreshLayout.setOnRefreshListener { viewModel.fetchData() }
        binding.addSmartAlerts.setOnClickListener { openNewAlert() }
        binding.learnMore.setOnClickListener { openLearnMoreUrl() }
        binding.helpSmartAlert.setOnClickListener { openHelpUrl() }
        // Long press toggles the end banner
        binding.helpSmartAlert.setOnLongClickListener {
            if (binding.endBanner.visibility == View.VISIBLE) {
                binding.endBanner.visibility = View.GONE
            } else {
                showEndBanner()
            }
            true
        }
    }

    fun openNewAlert() {
        // Passes false and null as the second and third arguments, plus the device ID this screen
        // was started with.
        startActivity(
                NewSmartAlertActivity.createIntent(this,
                        false,
                        null,
                        intent.getStringExtra(KEY_DEVICE_ID)))
    }

    fun openLearnMoreUrl() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.SMART_ALERTS))
    }

    fun openHelpUrl() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.SMART_ALERTS))
    }

    fun showEndBanner() {
        // Slides the banner in from the bottom; each call replays the animation even when the
        // banner is already visible.
        val endBannerAnimation = AnimationUtils.makeInChildBottomAnimation(this)
        binding.endBanner.visibility = View.VISIBLE
        binding.endBanner.startAnimation(endBannerAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmartAlertsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        lifecycleScope.launch {
            // Collection runs only while the screen is at least started. It is cancelled on stop
            // and restarts with a new UiStateEmitter on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(UiStateEmitter(this@SmartAlertsActivity))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the spinner at once; UiStateEmitter clears it on Success, Failed or Idle, but not
        // on Loading. Fetching here reloads the list each time the screen comes back to the front.
        binding.smartAlertSwipeRefreshLayout.isRefreshing = true
        viewModel.fetchData()
    }

}
