/*
 * Runs the bridge Wi-Fi signal test step of a lock setup flow and lets the user finalize, retry,
 * skip or continue. onCreate reads a lock ID from the extra written by createIntent and loads the
 * lock from LockRepository. It closes early if the extra or the lock's bridge is missing;
 * otherwise it binds the views and shows the initial state. Tapping start runs beginTest, which
 * observes SignalStrengthViewModel and passes the result to showSignalStatus or
 * showTestUnavailable. Those methods toggle the shared view fields and draw a coloured connection
 * between the product and router images.
 */
package com.brabefen.luna.ui.settings.bridge

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProviders
import base.BaseActivity
import com.brabefen.luna.R
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.databinding.ActivitySetupflowSignalStrengthBinding
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.widgets.ConnectedViews
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class SetupFlowWifiTestActivity : BaseActivity()  {
    companion object {
        private val logger: Logger =
            LoggerFactory.getLogger(SetupFlowWifiTestActivity::class.java)

        /**
         * The extra key written here must match the one read in onCreate, or the activity closes
         * straight away.
         */
        @JvmStatic
        fun createIntent(activity: Activity, lockID: String): Intent {
            val intent = Intent(activity, SetupFlowWifiTestActivity::class.java)
            intent.putExtra("com.brabefen.lock_extras_key", lockID)
            return intent
        }
    }

    /**
     * Filled in by Hilt during super.onCreate, so onCreate reads it only after that call.
     */
    @Inject
    lateinit var lockRepository: LockRepository
    /**
     * These view fields are assigned only in setUpViews, so they stay unset if onCreate exits
     * early and must not be read before setUpViews runs.
     */
    private lateinit var actionbarTitle : TextView
    private lateinit var lockBackgroundImage: ImageView
    private lateinit var connectedViews: ConnectedViews
    private lateinit var circleLockImage: ImageView
    private lateinit var routerOrLock: ImageView
    private lateinit var lockImage: ImageView
    private lateinit var progressHolder: LinearLayout
    private lateinit var progressDescription: TextView
    private lateinit var buttonsContainer: LinearLayout
    private lateinit var signalStrengthResultHeader: TextView
    private lateinit var signalStrengthFetchResult: TextView
    private lateinit var startTest: TextView
    private lateinit var finalizeStep: TextView
    private lateinit var skipTest: TextView
    private lateinit var continueAnyway: TextView
    private lateinit var bodyTextContainer: TextView
    /**
     * Obtained in onCreate only after the bridge check has passed.
     */
    private lateinit var signalStrengthViewModel: SignalStrengthViewModel

    // The view model is built through its assisted factory with default arguments
    private val resourceViewModel: DeviceResourceViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { it.create() }
        }
    )
    private lateinit var lock : Lock
    /**
     * Non-null whenever the views have been set up, because onCreate closes the activity before
     * setUpViews when the lock has no bridge.
     */
    private var bridge : Bridge? = null
    private lateinit var binding: ActivitySetupflowSignalStrengthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extras bundle or lock ID ends the activity with RESULT_OK rather than an error
        // result.
        if (intent.extras==null) {
            logger.error("Could not start Activity intent bundle is null")
            finishWithOk()
            return
        }
        val lockID = intent.extras?.getString("com.brabefen.lock_extras_key")
        if (lockID==null) {
            logger.error("Could not start Activity. lockID, udID and serailID is null")
            finishWithOk()
            return
        }
        lock = lockRepository.lockFromDB(lockID)!!
        bridge = lock.bridge

        // Closing here happens before setUpViews, so no layout is ever inflated for a lock without
        // a bridge.
        if (bridge == null) {
            logger.debug("Started${SetupFlowWifiTestActivity::class.java.simpleName } without bridge")
            finishWithOk()
            return
        }

        // Scoped to this activity, so the same SignalStrengthViewModel instance serves every test
        // run.
        signalStrengthViewModel = ViewModelProviders.of(this).get(SignalStrengthViewModel::class.java)
        setUpViews()
        showInitialState()
    }

    /**
     * The back handler reports RESULT_OK, like every button on this screen.
     */
    override fun onPerformBackPress(){
        setResult(Activity.RESULT_OK)
        super.onPerformBackPress()
    }

    /**
     * Inflates the binding, copies its views into fields and wires the click handlers through
     * method references, then sets the content view and takes the title from the header bar.
     */
    private fun setUpViews(){
        binding = ActivitySetupflowSignalStrengthBinding.inflate(layoutInflater)
        lockBackgroundImage = binding.backgroundImage
        connectedViews = binding.signalStrengthConnectedViews
        circleLockImage = binding.productImage
        routerOrLock = binding.routerOrLock
        lockImage = binding.deviceImage
        progressHolder = binding.signalStrengthProgressContainer
        progressDescription = binding.signalStrengthProgressText
        buttonsContainer = binding.signalStrengthButtonsContainer
        signalStrengthFetchResult = binding.signalStrengthResult
        signalStrengthResultHeader = binding.signalStrengthHeaderText
        startTest = binding.signalStrengthTestButton
        startTest.setOnClickListener(::onStartTestClicked)

        skipTest = binding.signalStrengthSkipButton
        skipTest.setOnClickListener(::onSkipTestClicked)

        continueAnyway = binding.signalStrengthContinueButton
        continueAnyway.setOnClickListener(::onContinueClicked)

        finalizeStep = binding.signalStrengthFinalizeButton
        finalizeStep.setOnClickListener(::onFinalizeClicked)
        bodyTextContainer = binding.signalStrengthContent
        setContentView(binding.root)
        actionbarTitle = binding.headerActionBar.headerActionBarTitle
        binding.headerActionBar.headerBackButtonRipple.setOnClickListener(::onCrossButtonClicked)

    }
    fun onContinueClicked(view: View){
        finishWithOk()
    }

    fun onCrossButtonClicked(view: View){
        finishWithOk()
    }

    /**
     * Finalize is the only exit that requests a sync of the BRIDGE table before finishing.
     */
    fun onFinalizeClicked(view: View){
        DatabaseSyncProxy.performSync(this, DatabaseSyncService.SYNC_TABLES.BRIDGE)
        finishWithOk()
    }

    fun onSkipTestClicked(view: View){
        finishWithOk()
    }

    fun onStartTestClicked(view: View){
        beginTest()
    }

    /**
     * Adds one connection between the productImage and routerOrLock views by their IDs. The icon
     * resource is loaded as a drawable, asserted non-null and wrapped with iconTintColor, and
     * fetchingColor is passed straight through.
     */
    private fun addNodeConnection(
        views: ConnectedViews,
        nodeBackgroundColor: Int,
        activity: SetupFlowWifiTestActivity,
        fetchingColor: Int,
        icon: Int,
        iconTintColor: Int
    ) {
        views.nodeBackgroundColor = nodeBackgroundColor
        views.addConnection(
            activity.binding.productImage.id,
            activity.binding.routerOrLock.id,
            fetchingColor,
            ConnectedViews.ConnectionIconDefinition.Factory.create(
                AppCompatResources.getDrawable(
                    activity,
                    icon
                )!!, iconTintColor
            )
        )
    }

    /**
     * The work is posted to the view's message queue, so addConnection runs after the current call
     * returns, once the view has had a chance to lay out. Each call adds another connection; only
     * showTestUnavailable clears them.
     */
    private fun setConnectionColors(
        nodeBackgroundColor: Int,
        fetchingColor: Int,
        iconTintColor: Int,
        imageToSet: Int
    ) {
        val views = binding.signalStrengthConnectedViews
        views.post {
            addNodeConnection(
                views,
                nodeBackgroundColor,
                this,
                fetchingColor,
                imageToSet,
                iconTintColor
            )
        }
    }

    /**
     * The product image URL is loaded into both lockImage and circleLockImage. When
     * observeResources finds no URL, it passes an empty string here.
     */
    private fun loadImages(backgroundImage: String, productImage: String){
        Glide.with(lockBackgroundImage).asBitmap().load(backgroundImage).into(lockBackgroundImage)
        Glide.with(lockImage).asBitmap().load(productImage).into(lockImage)
        Glide.with(circleLockImage).asBitmap().load(productImage).into(circleLockImage)
    }
    /**
     * Used only when the resource lookup fails. It replaces the background image and leaves the
     * product images unchanged.
     */
    private fun loadFallbackBackground(backgroundImage: Drawable?){
        Glide.with(lockBackgroundImage).asDrawable().load(backgroundImage).into(lockBackgroundImage)
    }

    /**
     * Hides the progress, result and connection views, clears the drawn connections and turns the
     * start button into "try again". isOffline chooses between the offline and unknown messages.
     */
    private fun showTestUnavailable(isOffline: Boolean) {
        progressHolder.visibility = View.GONE
        skipTest.visibility = View.GONE
        continueAnyway.visibility = View.GONE
        signalStrengthResultHeader.visibility = View.GONE
        signalStrengthFetchResult.visibility = View.GONE
        lockBackgroundImage.visibility = View.VISIBLE
        lockImage.visibility = View.VISIBLE
        connectedViews.visibility = View.GONE
        connectedViews.removeAllConnections()
        buttonsContainer.visibility = View.VISIBLE
        startTest.visibility = View.VISIBLE
        // Reloads the images, because this state shows lockImage and the background again. An
        // observer is added each time this runs.
        observeResources()
        startTest.setText(R.string.general_try_again)
        bodyTextContainer.visibility = View.VISIBLE
        if (isOffline)
            bodyTextContainer.setText(R.string.signal_strength_status_offline)
        else
            bodyTextContainer.setText(R.string.signal_strength_status_unknown)
    }

    /**
     * The offline check comes first, so an offline bridge shows the unavailable state whatever its
     * RSSI. Otherwise an RSSI of -70 or exactly -65 takes the weak branch with retry and continue
     * buttons, and -64 takes the success branch, which shows only finalize.
     */
    private fun showSignalStatus(remoteLockStatus: RemoteLockStatus) {
        progressHolder.visibility = View.GONE
        bodyTextContainer.visibility = View.VISIBLE
        if (remoteLockStatus.isBridgeOffline)
            showTestUnavailable(true)
        // An RSSI of -65 or lower is treated as too weak
        else if (remoteLockStatus.wifiRSSI <= -65) {
            skipTest.visibility = View.GONE
            lockImage.visibility = View.GONE
            lockBackgroundImage.visibility = View.GONE
            buttonsContainer.visibility = View.VISIBLE
            startTest.visibility = View.VISIBLE
            continueAnyway.visibility = View.VISIBLE
            signalStrengthFetchResult.visibility = View.VISIBLE
            signalStrengthResultHeader.visibility = View.VISIBLE
            startTest.setText(R.string.signal_strength_test_again)
            connectedViews.visibility = View.VISIBLE
            setConnectionColors(getColor(R.color.light_gray_background), getColor(R.color.red_warning_text), getColor(R.color.light_gray_background), R.drawable.ic_error)
            bodyTextContainer.text = getString(R.string.signal_strength_improve_strength)
            // Formats the raw RSSI number, for example "-70", into the signal_strength_percentage
            // string.
            signalStrengthFetchResult.text = getString(R.string.signal_strength_percentage,remoteLockStatus.wifiRSSI.toString())
        } else {
            lockImage.visibility = View.GONE
            continueAnyway.visibility = View.GONE
            signalStrengthResultHeader.visibility = View.GONE
            signalStrengthFetchResult.visibility = View.GONE
            skipTest.visibility = View.GONE
            startTest.visibility = View.GONE
            buttonsContainer.visibility = View.VISIBLE
            lockBackgroundImage.visibility = View.GONE
            finalizeStep.visibility = View.VISIBLE
            connectedViews.visibility = View.VISIBLE
            // The success state uses the green colour and hides every button except finalize.
            setConnectionColors(getColor(R.color.light_gray_background), getColor(R.color.green_success_text), getColor(R.color.light_gray_background), R.drawable.ic_error)
            bodyTextContainer.setText(R.string.signal_strength_status_ok)
        }
    }

    /**
     * Switches to the progress layout with a blue connection before it requests a STATUS operation
     * for the lock. Each tap registers another observer on the returned LiveData.
     */
    private fun beginTest() {
        lockImage.visibility = View.GONE
        buttonsContainer.visibility = View.GONE
        progressHolder.visibility = View.VISIBLE
        progressDescription.visibility = View.VISIBLE
        lockBackgroundImage.visibility = View.GONE
        bodyTextContainer.visibility = View.VISIBLE
        binding.testSignalHint.visibility = View.GONE
        progressDescription.setText(R.string.signal_strength_progress_testing)
        bodyTextContainer.setText(R.string.signal_strength_description_bridge_bluetooth)
        connectedViews.visibility = View.VISIBLE
        setConnectionColors(getColor(R.color.light_gray_background), getColor(R.color.blue_fetching_text), getColor(R.color.light_gray_background), R.drawable.ic_error)
        // Success passes the RemoteLockStatus to showSignalStatus. Failure shows the unknown
        // state, not the offline one, because only a successful status can report the bridge
        // offline.
        signalStrengthViewModel.getSignalStrength(lock, Bridge.BridgeOperation.STATUS, shouldReport = false, shouldNotifyUser = true).observe(this){
                when(it){
                    is AuResult.Success -> {
                        val status = it.value
                        showSignalStatus(status)
                        logger.debug("statusR1:-{$status}")
                    }
                    is AuResult.Failure ->{
                        logger.error("Error Fetching RemoteLockStatus response due to $it")
                        showTestUnavailable(false)
                    }
                }
        }
    }

    /**
     * Looks up display resources by the lock's serial. Processing is ignored, a success with
     * missing URLs falls back to empty strings, and a failure loads the bundled background
     * drawable.
     */
    private fun observeResources() {
        resourceViewModel.getResourceBySerial(lock.serial).observe(this){
            when (it) {
                is ViewModelResult.Processing -> {
                }
                is ViewModelResult.Success -> {
                   val background = it.value.backgroundImage ?: ""
                   val  main = it.value.mainImageUrls?.productImage?:""
                    loadImages(background,main)
                }
                is ViewModelResult.Failure -> {
                    logger.error("Error Fetching device Resource Using Defaults")
                    loadFallbackBackground(getDrawable(R.drawable.ic_lock_background_image))
                }
            }
        }
    }

    /**
     * Sets the baseline visibility: background, product image, start and skip buttons and body
     * text are shown, and progress, results, continue, finalize and the connection view are
     * hidden.
     */
    private fun resetLayout(){
        bodyTextContainer.visibility = View.GONE
       lockBackgroundImage.visibility  = View.VISIBLE
        lockImage.visibility = View.VISIBLE
        buttonsContainer.visibility = View.VISIBLE
        startTest.visibility = View.VISIBLE
        skipTest.visibility = View.VISIBLE
        bodyTextContainer.visibility = View.VISIBLE
        progressHolder.visibility = View.GONE
        signalStrengthResultHeader .visibility = View.GONE
        signalStrengthFetchResult.visibility = View.GONE
        continueAnyway.visibility = View.GONE
        finalizeStep.visibility = View.GONE
        connectedViews.visibility = View.GONE
    }
    /**
     * Runs once from onCreate after setUpViews, because it writes to the bound views.
     */
    private fun showInitialState(){
        actionbarTitle.text = getString(R.string.setupflow_header_signal_strength)
        resetLayout()
        observeResources()
    }

    /**
     * Shared by the buttons and by the early exits in onCreate, so the caller always receives
     * RESULT_OK from this screen.
     */
    private fun finishWithOk(){
        setResult(Activity.RESULT_OK)
        finish()
    }
}
