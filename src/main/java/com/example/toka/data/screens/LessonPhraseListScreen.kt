/*
 * Shows the phrases of one lesson that are not yet learned, with a learned/total counter, sort and
 * size menus, bottom navigation buttons and a help dialog. The screen keeps its list, counters and
 * menu choices in Compose state and reloads from the phrase DAO on IO threads whenever the lesson,
 * sort order or limit changes. Each row is drawn by PhraseListItem, which offers normal and slow
 * speech through TtsManager. Tapping a row's star goes back up through onMarkAsLearned: the screen
 * writes the learned flag, drops the phrase from the list and recounts.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.preferences.LearningPreferences
import com.example.toka.data.tts.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * courseName is taken but not read in this body, while lessonTitle heads the screen and
 * courseLanguage and courseId are passed down to each row for speech.
 */
@Composable
fun LessonPhraseListScreen(
    modifier: Modifier = Modifier,
    courseName: String,
    lessonTitle: String,
    lessonId: Long,
    courseId: Long,
    courseLanguage: String,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    val context = LocalContext.current
    // Not wrapped in remember, so getDatabase is called again on every recomposition of this
    // screen.
    val db = AppDatabase.getDatabase(context)
    // Coroutines launched from this scope are tied to the composition, so a mark-as-learned still
    // in flight is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // The snapshot list itself is never replaced. It is only changed through clear, addAll and
    // remove, so LazyColumn recomposes on each change and the state wrapper keeps the same
    // instance.
    var phrases by remember { mutableStateOf(mutableStateListOf<PhraseEntity>()) }
    // Together with learnedPhraseCount this drives the header counter and which empty message is
    // shown; both are set by the load and by updateProgress.
    var totalPhraseCount by remember { mutableStateOf(0) }
    var learnedPhraseCount by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    // Read from preferences only when first remembered; after that the menus update this state and
    // the stored value together, so the next visit starts from the last choice.
    var sortOrder by remember { mutableStateOf(LearningPreferences.getSortOrder(context)) }
    // -1 stands for "all" and is mapped to a full query below; 5, 10 and 15 come from the size
    // menu.
    var limit by remember { mutableStateOf(LearningPreferences.getLimit(context)) }

    var showHelp by remember { mutableStateOf(false) }

    // Recounts by loading the full lists and taking their sizes. Called from the mark-as-learned
    // coroutine, so it runs in that scope's context rather than switching to Dispatchers.IO as the
    // load does.
    suspend fun updateProgress() {
        totalPhraseCount = db.phraseDao().getByLesson(lessonId).size
        learnedPhraseCount = db.phraseDao().getLearnedPhrases(lessonId).size
    }

    // Keyed on lessonId, sortOrder and limit, so choosing a new menu value cancels any running
    // load and starts a new one with the new values.
    LaunchedEffect(lessonId, sortOrder, limit) {
        isLoading = true
        try {
            val allLessonPhrases = withContext(Dispatchers.IO) {
                db.phraseDao().getByLesson(lessonId)
            }
            // Counters are set from the first two queries before the unlearned list is fetched, so
            // the header can update even if the third query fails.
            totalPhraseCount = allLessonPhrases.size

            val learnedPhrases = withContext(Dispatchers.IO) {
                db.phraseDao().getLearnedPhrases(lessonId)
            }
            learnedPhraseCount = learnedPhrases.size

            val unlearnedPhrases = withContext(Dispatchers.IO) {
                // Any stored order other than "random" falls through to the ordered queries.
                if (sortOrder == "random") {
                    // With no limit, Int.MAX_VALUE is passed as the count so the random query
                    // returns every unlearned phrase.
                    if (limit == -1) db.phraseDao().getUnlearnedRandom(lessonId, Int.MAX_VALUE)
                    else db.phraseDao().getUnlearnedRandom(lessonId, limit)
                } else {
                    if (limit == -1) db.phraseDao().getUnlearnedAll(lessonId)
                    else db.phraseDao().getUnlearnedPhrases(lessonId, limit)
                }
            }
            // The list is cleared only after all three queries have returned, so a failure leaves
            // the earlier rows on screen.
            phrases.clear()
            phrases.addAll(unlearnedPhrases)
        } catch (e: Exception) {
            // on a load error the current list stays as it is
        } finally {
            // Runs on success and on error, so the loading text never stays up after an attempt
            // ends.
            isLoading = false
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = lessonTitle,
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.headlineSmall
            )
            // Header row: the counter on the left and the help button on the right, held apart by
            // SpaceBetween.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Выучено: $learnedPhraseCount / $totalPhraseCount",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                TextButton(
                    onClick = { showHelp = true },
                    modifier = Modifier.padding(end = 4.dp)
                ) {
                    Icon(Icons.Default.Info, contentDescription = "Справка")
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The menu shows and returns display labels; the click handler maps them back to
                // "alphabet" or "random" and stores that key.
                MenuButton(
                    label = "Порядок",
                    selectedValue = if (sortOrder == "alphabet") "А→Я" else "Случайно",
                    options = listOf("А→Я", "Случайно"),
                    onSelected = { value ->
                        val newOrder = if (value == "А→Я") "alphabet" else "random"
                        sortOrder = newOrder
                        LearningPreferences.setSortOrder(context, newOrder)
                    },
                    modifier = Modifier.weight(1f)
                )
                // The selected text is the bare number, for example limit 10 shows "10" while the
                // option reads "по 10"; an unknown label falls back to 5.
                MenuButton(
                    label = "Сколько",
                    selectedValue = when {
                        limit == -1 -> "Все"
                        else -> limit.toString()
                    },
                    options = listOf("по 5", "по 10", "по 15", "Все"),
                    onSelected = { value ->
                        limit = when (value) {
                            "по 5" -> 5
                            "по 10" -> 10
                            "по 15" -> 15
                            "Все" -> -1
                            else -> 5
                        }
                        LearningPreferences.setLimit(context, limit)
                    },
                    modifier = Modifier.weight(1f)
                )
            }

            // Three states: loading text, an empty-list message, or the phrase list.
            if (isLoading) {
                Text("Загрузка фраз...")
            } else if (phrases.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // With zero phrases in the lesson both counts are 0, so an empty lesson
                        // also gets the "all learned" message.
                        if (learnedPhraseCount == totalPhraseCount) {
                            Text(
                                "Все фразы выучены! 👏",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "Перейдите на экран «Выученные фразы»",
                                modifier = Modifier.padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            Text(
                                "Нет фраз для изучения",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                }
            } else {
                // The bottom padding keeps the last rows from ending up under the navigation Row,
                // which is drawn over this Column at the bottom of the same Box.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 96.dp)
                ) {
                    items(phrases) { phrase ->
                        PhraseListItem(
                            phrase = phrase,
                            courseLanguage = courseLanguage,
                            courseId = courseId,
                            onMarkAsLearned = {
                                scope.launch {
                                    // The database is written first, so the phrase is already
                                    // learned there when the list and counters change.
                                    db.phraseDao().updateLearnedStatus(phrase.id, true)
                                    // Removal is by the phrase itself, not by the index composed
                                    // with the row, which is stale once another mark or a reload
                                    // has changed the list.
                                    phrases.remove(phrase)
                                    // Recounting from the database rather than adjusting by one
                                    // keeps the header in step with what is stored.
                                    updateProgress()
                                }
                            }
                        )
                    }
                }
            }
        }

        // Навигация внизу
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // These three buttons only call the navigation callbacks; this screen holds no
            // navigation state of its own.
            Button(
                onClick = onNavigateToCourses,
                modifier = Modifier.weight(1f)
            ) { Text("Курсы") }
            Button(
                onClick = onNavigateToLessons,
                modifier = Modifier.weight(1f)
            ) { Text("Уроки") }
            Button(
                onClick = onNavigateToModes,
                modifier = Modifier.weight(1f)
            ) { Text("Режимы") }
        }

        // Справка
        if (showHelp) {
            // Closed either by tapping outside or by the confirm button; both just reset showHelp.
            AlertDialog(
                onDismissRequest = { showHelp = false },
                confirmButton = {
                    TextButton(onClick = { showHelp = false }) { Text("Понятно") }
                },
                title = { Text("Справка") },
                text = {
                    Column {
                        Text("Порядок — показ фраз в алфавитном или случайном порядке.")
                        Spacer(Modifier.height(8.dp))
                        Text("Сколько — количество невыученных фраз в списке одновременно (или «Все»).")
                        Spacer(Modifier.height(8.dp))
                        Text("Режим «Случайно» выбирает фразы из всех доступных уроков, даже если текущий урок полностью выучен.")
                        Spacer(Modifier.height(8.dp))
                        Text("Отметьте квадратик у фразы, чтобы убрать её из списка для изучения.")
                    }
                }
            )
        }
    }
}

/**
 * One card for a phrase: the text, two speech triggers, the translation and a star that hands the
 * mark-as-learned action back to the caller.
 */
@Composable
private fun PhraseListItem(
    phrase: PhraseEntity,
    courseLanguage: String,
    courseId: Long,
    onMarkAsLearned: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered per row, so the instance is fetched once when the row enters composition, not on
    // every recomposition.
    val ttsManager = remember { TtsManager.getInstance(context) }
    // The state objects are kept as well as the delegated vars, so the speak helpers can receive
    // the holders themselves and read or write them.
    val isSpeakingState = remember { mutableStateOf(false) }
    var isSpeaking by isSpeakingState
    val isSlowState = remember { mutableStateOf(false) }
    var isSlow by isSlowState
    val coroutineScope = rememberCoroutineScope()

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = phrase.phrase,
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    modifier = Modifier.padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "🔊",
                        modifier = Modifier
                            .size(20.dp)
                            .clickable {
                                // isSlow is set before isSpeaking so the highlight goes to the
                                // speaker icon, not the snail; isSpeaking is reset only after the
                                // suspend speak call returns.
                                coroutineScope.launch {
                                    isSlow = false
                                    isSpeaking = true
                                    // Given the same state holders the click handler sets, so the
                                    // helper sees the values written just before this call.
                                    speakPhraseNormal(ttsManager, phrase, courseLanguage, courseId, context, isSpeakingState, isSlowState)
                                    isSpeaking = false
                                }
                            },
                        color = if (isSpeaking && !isSlow)
                            MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Озвучить фразу",
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Because size comes before padding and clickable comes last, the tap area is
                    // the 20dp box minus its 4dp start inset.
                    Text(
                        text = "🐌",
                        modifier = Modifier
                            .size(20.dp)
                            .padding(start = 4.dp)
                            .clickable {
                                coroutineScope.launch {
                                    // Same order as the normal button but with isSlow true, so
                                    // only the snail is highlighted while this speech runs.
                                    isSlow = true
                                    isSpeaking = true
                                    speakPhraseSlow(ttsManager, phrase, courseLanguage, courseId, context, isSpeakingState, isSlowState)
                                    isSpeaking = false
                                }
                            },
                        color = if (isSpeaking && isSlow)
                            MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // The translation sits under the speech row, inside the same weighted column as
                // the phrase.
                Text(
                    text = phrase.translation,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Clickable is applied before padding, so the 8dp start padding is part of the star's
            // tap area.
            Text(
                text = "☆",
                modifier = Modifier
                    .clickable { onMarkAsLearned() }
                    .padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}
