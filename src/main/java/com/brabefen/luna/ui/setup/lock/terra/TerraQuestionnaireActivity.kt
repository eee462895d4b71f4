/*
 * Loads a questionnaire by ID through Determinator, shows its start screen and, when the positive
 * button is tapped, asks Determinator to pick a model, then shows the end screen and returns that
 * selection to the caller. The questionnaire JSON is stored on a successful load and reused both
 * for determination and for the end-screen data. Coroutines run on the main dispatcher under a
 * single Job, which onDestroy cancels. Back press finishes with RESULT_CANCELED, while the header
 * close button first asks for confirmation.
 */
package com.brabefen.luna.ui.setup.lock.terra

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityQuestionnaireBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.setup.determinator.Determinator
import com.brabefen.luna.model.setup.determinator.DeterminatorScreenData
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.LunaIntents
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

class TerraQuestionnaireActivity : BaseActivity() {

    /**
     * Assigned only in onQuestionsLoaded on success; determineResult and the end-screen lookup
     * read it, so a positive tap before a successful load hits an uninitialized lateinit.
     */
    private lateinit var questionnaireJsonResponse: JsonObject

    private val job = Job()

    /**
     * Main dispatcher lets the launched blocks touch views directly; tying it to job lets
     * onDestroy stop pending loads and determinations.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private var dialog: MaterialDialog? = null

    private lateinit var determinator: Determinator

    lateinit var binding: ActivityQuestionnaireBinding

    companion object {
        const val QUESTIONNAIRE_ID = "Questionnaire_ID"
        private val logger = LoggerFactory.getLogger(TerraQuestionnaireActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context, questionnaireID: String?): Intent {
            return Intent(context, TerraQuestionnaireActivity::class.java).putExtra(QUESTIONNAIRE_ID, questionnaireID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuestionnaireBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val questionnaireID = intent?.getStringExtra(QUESTIONNAIRE_ID)
        // Without an ID there is nothing to load, so the activity closes before Determinator is
        // created or any listener is set.
        if (intent == null || questionnaireID == null) {
            logger.error("Questioner id cannot be null to move ahead")
            finish()
            return
        }
        determinator = Determinator(this)

        // The returned source is observed with this activity as lifecycle owner, so updates stop
        // once the activity is destroyed.
        scope.launch {
            determinator.getQuestions(questionnaireID).observe(this@TerraQuestionnaireActivity,
                    Observer {
                        onQuestionsLoaded(it)
                    })
        }

        binding.questionnaireButtonPositive.setOnClickListener {
            determineResult(questionnaireJsonResponse)
        }

        binding.include.headerActionBarButton.setOnClickListener {
            closeButtonClicked()
        }
    }

    override fun onDestroy() {
        dialog?.cancel()
        // Cancelled before super.onDestroy so an in-flight determineModel does not resume and
        // update views of a destroyed activity.
        job.cancel()
        super.onDestroy()
    }

    override fun onPerformBackPress() {
        onBackAction()
    }

    /**
     * Null screen data leaves the body text and button text null and gives Glide a null URL; the
     * neutral button is always hidden here.
     */
    private fun showScreen(
            determinatorScreenData: DeterminatorScreenData?
    ) {
        binding.questionnaireBody.text = determinatorScreenData?.text
        Glide.with(this).asBitmap().load(determinatorScreenData?.imageUrl).into(
                binding.questionnaireImageView
        )
        binding.questionnaireButtonNeutral.visibility = View.GONE
        binding.questionnaireButtonPositive.visibility = View.VISIBLE
        binding.questionnaireButtonPositiveInner.text = determinatorScreenData?.buttonText
    }

    /**
     * On failure only the error is logged and the start screen stays, so tapping again retries the
     * determination.
     */
    private fun determineResult(questionnaireJson: JsonObject) {
        scope.launch {
            val result = determinator.determineModel(questionnaireJson)
            if (result is AuResult.Success) {
                binding.lottieAnimation.visibility = View.INVISIBLE
                binding.questionnaireImageView.visibility = View.VISIBLE
                /** click handler for accepting the support model*/
                showScreen((determinator.getScreenData(questionnaireJsonResponse, "endScreen")))
                // Replaces the listener set in onCreate, so the next tap returns the chosen model
                // instead of running determination again.
                binding.questionnaireButtonPositive.setOnClickListener {
                    val model = result.value
                    if (model is DeterminatorSelection.HostHardwareId) {
                        // HostHardwareId selections also get their ID as a separate extra next to
                        // the full selection.
                        intent.putExtra("hostHardwareID", model.hostHardwareId)
                    }
                    // The launching intent is reused as result data, so the returned extras still
                    // include QUESTIONNAIRE_ID.
                    setResult(RESULT_OK, intent.putExtra("DeterminatorSelection", model))
                    finish()
                }
                // Once a model is chosen the close button is hidden, leaving the positive button
                // or back as the ways out.
                binding.include.headerActionBarButton.visibility = View.INVISIBLE
            } else if (result is AuResult.Failure) {
                logger.error(result.error.localizedMessage)
            }
        }
    }

    fun closeButtonAction() {
        // The dialog is built once and reused, and the isShowing check keeps repeated taps from
        // showing it twice.
        if (dialog == null) {
            dialog = MaterialDialog.Builder(this)
                    .title(R.string.ASConnectionWarningTitle)
                .content(R.string.ASConnectionWarningDescription)
                .cancelable(false)
                .positiveText(R.string.yes_caps)
                .negativeText(R.string.no_caps)
                .onPositive { dialog, action ->
                    startActivity((LunaIntents.clearActivityStackToKeychainIntent(this@TerraQuestionnaireActivity)))
                }
                .onNegative { dialog, action ->
                    dialog.dismiss()
                }
                .build()
        }
        dialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    fun closeButtonClicked() {
        closeButtonAction()
    }

    fun onBackAction() {
        // Finishes without result data.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Any result other than Success is ignored, leaving the screen empty and
     * questionnaireJsonResponse unassigned.
     */
    private fun onQuestionsLoaded(result: AuResult<JsonObject>) {
        when (result) {
            is AuResult.Success ->  {
                binding.questionnaireImageView.visibility = View.VISIBLE
                questionnaireJsonResponse = result.value
                val screenData = determinator.getScreenData(questionnaireJsonResponse, "startScreen")
                showScreen(screenData)
            }
            else -> Unit
        }
    }

}
