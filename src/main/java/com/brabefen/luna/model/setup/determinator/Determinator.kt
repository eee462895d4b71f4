package com.brabefen.luna.model.setup.determinator

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.model.deviceResourceModel.DeterminationAnswer
import com.brabefen.luna.model.deviceResourceModel.DeterminationModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The older form of the lock-determination questionnaire (TerraQuestionnaireActivity's): loads the cloud's
 * questionnaire as JSON, reads its start and end screens, and puts its questions to the user one after another, as
 * dialogs over [activity], until an answer determines the device.
 */
class Determinator(private val activity: Activity) {

    private val repository = SetupResourcesRepository(BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI()))
    private val gson = Gson()

    fun getQuestions(questionnaireId: String): LiveData<AuResult<JsonObject>> = liveData {
        emit(repository.getQuestionnaire(questionnaireId).flatMap { AuResult.Success(gson.toJsonTree(it).asJsonObject) })
    }

    /** The screen under [key] ("startScreen", "endScreen"); null when the questionnaire has none. */
    fun getScreenData(questionnaire: JsonObject, key: String): DeterminatorScreenData? =
        questionnaire.getAsJsonObject(key)?.let { gson.fromJson(it, DeterminatorScreenData::class.java) }

    /** Asks from the first question on; a dismissed question, or an answer that leads nowhere, fails. */
    suspend fun determineModel(questionnaire: JsonObject): AuResult<DeterminatorSelection> {
        val model = gson.fromJson(questionnaire, DeterminationModel::class.java)
        var question = model.questionnaire?.get(model.firstQuestionId)
        while (question != null) {
            val answers = question.answers.orEmpty()
            val answer = ask(question.questionText.orEmpty(), answers)
                ?: return AuResult.Failure(IllegalStateException("The question was left unanswered"))
            question = answer.destination?.let { model.questionnaire?.get(it) }
                ?: return answer.determinedSelection()?.let { AuResult.Success(it) }
                    ?: AuResult.Failure(IllegalStateException("The answer \"${answer.text}\" determines nothing"))
        }
        return AuResult.Failure(IllegalStateException("The questionnaire has no first question"))
    }

    private suspend fun ask(text: String, answers: List<DeterminationAnswer>): DeterminationAnswer? =
        suspendCancellableCoroutine { continuation ->
            val dialog = MaterialDialog.Builder(activity)
                .content(text)
                .items(answers.map { it.text.orEmpty() })
                .itemsCallback { _, _, position, _ -> continuation.resume(answers[position]) }
                .cancelListener { if (continuation.isActive) continuation.resume(null) }
                .show()
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
}

/**
 * What an answer that ends the questionnaire determined: its setting (a door position sensor's mounting), else its
 * device (the lock's host hardware id); null when it names neither.
 */
fun DeterminationAnswer.determinedSelection(): DeterminatorSelection? {
    val value = ValueParameter.entries.firstOrNull { it.name.equals(setting, ignoreCase = true) }
    return when {
        value != null -> DeterminatorSelection.Setting(value)
        !device.isNullOrBlank() -> DeterminatorSelection.HostHardwareId(device)
        else -> null
    }
}
