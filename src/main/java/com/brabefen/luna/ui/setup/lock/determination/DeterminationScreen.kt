/*
 * Shows one step of a lock questionnaire as a navigation destination. The route supplies a
 * QuestionId, which is looked up in the view model's current questionnaire map. A found question
 * is handed to DeterminationScreenContent; a missing one is reported through onError instead. The
 * content shows a looping Lottie animation chosen by animationSpecFor, the question text, and one
 * button per answer in the bottom dock.
 */
package com.brabefen.luna.ui.setup.lock.determination

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.model.deviceResourceModel.DeterminationAnswer
import com.brabefen.luna.model.deviceResourceModel.DeterminationQuestion
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.Error
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateless layout for a single question; every user action is passed straight to the caller's
 * callbacks, so navigation and answer handling happen outside this function.
 */
@Composable
fun DeterminationScreenContent(
    question: DeterminationQuestion,
    onBackPressed: () -> Unit,
    onQuitPressed: () -> Unit,
    onAnswerPressed: (DeterminationAnswer) -> Unit
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PelneTroTopBar(title = stringResource(R.string.lock_questionnaire_title),
                leftIcon = Icons.ARROW_LEFT.resId,
                onLeftClick = onBackPressed,
                rightIcon = Icons.XMARK.resId,
                onTrailingClick = onQuitPressed)
        },
        bottomBar = {
            PelneTroButtonDock {
                Column(modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing12)) {
                    // A null answers list renders an empty dock with no buttons; each answer
                    // otherwise gets its own button that passes that exact answer object to
                    // onAnswerPressed.
                    question.answers?.forEach {
                        PelneTroSecondaryButton(
                            title = it.text) {
                            onAnswerPressed(it)
                        }
                    }
                }
            }
        }
    )
    {
        Column(modifier = Modifier
                .fillMaxSize()
                .padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The spec has no remember key, so it is computed once while this content stays in
            // composition; a different question shown in the same composition keeps the first
            // animation.
            val animationSpec = remember {
                animationSpecFor(question.animationUrl.orEmpty())
            }
            val composition by rememberLottieComposition(spec = animationSpec)

            LottieAnimation(
                composition = composition,
                iterations = LottieConstants.IterateForever,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.5625f)
                    .clip(RectangleShape)
            )

            val paragraphPadding = MainTheme.dimens.spacing16
            PelneTroParagraphMediumText(
                text = question.questionText.orEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = paragraphPadding, top = paragraphPadding, end = paragraphPadding),
            )

        }
    }
}

/**
 * Registers the route with a single string argument; the view model must already hold the
 * questionnaire before this destination opens, because the question is only read from its existing
 * state.
 */
fun NavGraphBuilder.determinationScreen(
    viewModel: DeterminationViewModel,
    onBackPressed: () -> Unit,
    onQuitPressed: () -> Unit,
    onAnswerPressed: (DeterminationAnswer) -> Unit,
    onError: (Error) -> Unit
) = defaultTransitionComposable(
    route = "Determination/{QuestionId}",
    arguments = listOf(
        navArgument("QuestionId") { type = NavType.StringType },
    )
) { navBackStackEntry ->
    val viewState by viewModel.viewState.collectAsStateWithLifecycle()
    val questionId = navBackStackEntry.arguments?.getString("QuestionId")

    // Keyed on questionId only, so viewState is read when the id first appears or changes; later
    // state updates do not re-run the lookup for the same id.
    val question = remember(questionId) {
        viewState.determinationModel?.questionnaire?.get(questionId)
    }

    if (question == null) {
        // Keyed on Unit, so onError fires once while this branch stays composed rather than on
        // every recomposition.
        LaunchedEffect(Unit) {
            onError.invoke(Error.UnknownError)
        }
    } else {
        DeterminationScreenContent(question, onBackPressed, onQuitPressed, onAnswerPressed)
    }
}

/**
 * Maps known animation keys to bundled asset files; any other value is treated as a remote URL for
 * Lottie to fetch.
 */
fun animationSpecFor(animationUrl: String): LottieCompositionSpec =
    when (animationUrl) {
        "c2EuroCylinder" -> LottieCompositionSpec.Asset("lottie/questionnaire/c2_euro_cylinder.json")
        "c3Deadbolt" -> LottieCompositionSpec.Asset("lottie/questionnaire/c3_deadbolt.json")
        "c4c6FlipUpHandle" -> LottieCompositionSpec.Asset("lottie/questionnaire/c4c6_flip_up_handle.json")
        "c5LeverHandle" -> LottieCompositionSpec.Asset("lottie/questionnaire/c5_lever_handle.json")
        "c7ThumbturnLatch" -> LottieCompositionSpec.Asset("lottie/questionnaire/c7_thumbturn_latch.json")
        else -> {
            // Logs the unmatched value before it is used as a URL, which helps trace keys that
            // have no bundled asset.
            DeterminationActivity.LOG.debug("AnimationUrl: $animationUrl")
            LottieCompositionSpec.Url(animationUrl)
        }
    }
