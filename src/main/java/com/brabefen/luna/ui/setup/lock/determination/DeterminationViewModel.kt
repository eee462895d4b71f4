package com.brabefen.luna.ui.setup.lock.determination

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.model.deviceResourceModel.DeterminationAnswer
import com.brabefen.luna.model.setup.determinator.determinedSelection
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.Error
import com.brabefen.luna.utils.mapToError
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs a lock-determination questionnaire (its id is the screen's [DeterminationActivity.QUESTIONNAIRE_ID] extra):
 * loads it from the cloud, then follows the answers from question to question until one determines the device's
 * host hardware or a setting of it.
 */
@HiltViewModel
class DeterminationViewModel @Inject constructor(
    private val setupResourcesRepository: SetupResourcesRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    sealed class Event {
        data class NavigateToDeterminationScreen(val questionId: String) : Event()
        data object NavigateToEndScreen : Event()
        data object Cancel : Event()
        data class ShowError(val error: Error) : Event()
    }

    private val questionnaireId: String? = savedStateHandle[DeterminationActivity.QUESTIONNAIRE_ID]

    private val mutableViewState = MutableStateFlow(DeterminationViewState())
    val viewState: StateFlow<DeterminationViewState> = mutableViewState.asStateFlow()

    private val events = Channel<Event>(Channel.BUFFERED)
    val viewEvent: Flow<Event> = events.receiveAsFlow()

    /** Loads the questionnaire; without an id there is nothing to ask, and the screen is left. */
    fun fetchQuestionnaires() = viewModelScope.launch {
        val id = questionnaireId ?: return@launch events.send(Event.Cancel)
        when (val result = setupResourcesRepository.getQuestionnaire(id)) {
            is AuResult.Success -> mutableViewState.update { it.copy(determinationModel = result.value) }
            is AuResult.Failure -> events.send(Event.ShowError(result.error.mapToError()))
        }
    }

    /**
     * An answer whose destination is a question of the questionnaire leads to it; else what it determined (its
     * [determinedSelection]) is kept, and the end screen follows.
     */
    fun onAnswerSelected(answer: DeterminationAnswer) = viewModelScope.launch {
        val destination = answer.destination
        if (destination != null && viewState.value.determinationModel?.questionnaire?.containsKey(destination) == true) {
            return@launch events.send(Event.NavigateToDeterminationScreen(destination))
        }
        val selection = answer.determinedSelection() ?: return@launch events.send(Event.ShowError(Error.UnknownError))
        mutableViewState.update { it.copy(selection = selection) }
        events.send(Event.NavigateToEndScreen)
    }
}
