/*
 * Trains a lesson's unlearned phrases by hiding some of their words and checking what the user
 * types in. makeWordGaps splits a phrase on whitespace and hides a random set of word positions.
 * It returns the gapped text together with the hidden words in phrase order. The screen keeps a
 * queue of unlearned phrases, loaded by the saved sort order and limit, and always works on the
 * first entry; gaps are rebuilt only when that phrase or the difficulty changes. After a right
 * check, "Далее" stores the phrase as learned, drops it from the queue, refills an empty queue
 * with one more phrase and refreshes the counts.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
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
import com.example.toka.data.utils.AnswerChecker
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * One exercise: the phrase with its left-out words shown as gaps, and those words in phrase order.
 */
data class WordGaps(val shown: String, val missing: String)

/**
 * The same mark stands for every hidden word, whatever its length.
 */
private const val GAP = "_____"

/**
 * Leaves words of the phrase out: one word on "easy"; on "medium" half of the words, and at least
 * two where the phrase has two.
 */
fun makeWordGaps(phrase: String, difficulty: String, random: Random = Random.Default): WordGaps {
    // Splits on runs of whitespace. The filter drops the empty strings that leading or trailing
    // spaces leave, so "  a b" gives ["a", "b"].
    val words = phrase.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // On "medium", 6 words hide 3, 5 words hide max(2, 2) = 2, and 1 word hides max(2, 0) = 2, cut
    // to 1. Any other difficulty hides 1; a phrase with no words hides none.
    val count = if (difficulty == "medium") maxOf(2, words.size / 2).coerceAtMost(words.size) else 1
    // Taking from shuffled indices picks distinct positions, so no word is hidden twice.
    val hidden = words.indices.shuffled(random).take(count).toSet()
    return WordGaps(
        shown = words.mapIndexed { i, word -> if (i in hidden) GAP else word }.joinToString(" "),
        missing = hidden.sorted().joinToString(" ") { words[it] }
    )
}

/**
 * Mode 3, "Подстановка слов": each unlearned phrase is shown with words left out beside its
 * translation, and the user types what is missing. A right answer lets "Далее" mark the phrase
 * learned; a wrong one shows "Попробуйте ещё раз" for a while.
 */
@Composable
fun LessonWordSubstitutionScreen(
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
    val db = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()
    val ttsManager = remember { TtsManager.getInstance(context) }

    // A snapshot-state list, so removing or adding phrases recomposes the screen.
    val phrases = remember { mutableStateListOf<PhraseEntity>() }
    val totalPhraseCount = remember { mutableStateOf(0) }
    val learnedPhraseCount = remember { mutableStateOf(0) }
    // Sort order, limit and difficulty start from the stored preferences; the menus below write
    // each choice back.
    val sortOrder = remember { mutableStateOf(LearningPreferences.getSortOrder(context)) }
    val limit = remember { mutableStateOf(LearningPreferences.getLimit(context)) }
    var difficulty by remember { mutableStateOf(LearningPreferences.getDifficulty(context)) }
    var isLoading by remember { mutableStateOf(true) }
    var userInput by remember { mutableStateOf("") }
    var isCorrect by remember { mutableStateOf(false) }
    // Kept as holders, not delegated vars, because resetTryAgainAfterDelay and the speak functions
    // receive the holders themselves.
    val showTryAgain = remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val isSpeaking = remember { mutableStateOf(false) }
    val isSlow = remember { mutableStateOf(false) }

    // The query sorts (or shuffles) before it limits. A limit of -1 ("Все") reaches SQLite as
    // LIMIT -1, which is no limit.
    LaunchedEffect(lessonId, sortOrder.value, limit.value) {
        // Runs again whenever the lesson, sort order or limit changes; difficulty is not a key,
        // because it only changes the gaps. Input and the right-answer flag are cleared so an
        // earlier answer does not carry over to the new queue.
        isLoading = true
        refreshProgress(db, lessonId, totalPhraseCount, learnedPhraseCount)
        val unlearned = loadUnlearnedPhrases(db, lessonId, sortOrder, limit)
        phrases.clear()
        phrases.addAll(unlearned)
        userInput = ""
        isCorrect = false
        isLoading = false
    }

    // The exercise is always the head of the queue; this is null when the queue is empty.
    val current = phrases.firstOrNull()
    // Keyed by phrase id and difficulty, so typing and other recompositions keep the same gaps,
    // while a new phrase or difficulty draws new ones.
    val gaps = remember(current?.id, difficulty) { current?.let { makeWordGaps(it.phrase, difficulty) } }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = lessonTitle, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Выучено: ${learnedPhraseCount.value} / ${totalPhraseCount.value}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = { showHelp = true }) { Text("?") }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only "alphabet" shows as "А→Я"; any other stored value shows as "Случайно".
            MenuButton(
                label = "Порядок",
                selectedValue = if (sortOrder.value == "alphabet") "А→Я" else "Случайно",
                options = listOf("А→Я", "Случайно"),
                onSelected = { value ->
                    sortOrder.value = if (value == "А→Я") "alphabet" else "random"
                    LearningPreferences.setSortOrder(context, sortOrder.value)
                },
                modifier = Modifier.weight(1f)
            )
            // The menu shows the bare number or "Все". "по 5" and any unknown label fall through
            // to 5.
            MenuButton(
                label = "Сколько",
                selectedValue = if (limit.value == -1) "Все" else limit.value.toString(),
                options = listOf("по 5", "по 10", "по 15", "Все"),
                onSelected = { value ->
                    limit.value = when (value) { "по 10" -> 10; "по 15" -> 15; "Все" -> -1; else -> 5 }
                    LearningPreferences.setLimit(context, limit.value)
                },
                modifier = Modifier.weight(1f)
            )
            // Changing difficulty does not reload the queue; the remember key on gaps rebuilds the
            // current exercise.
            MenuButton(
                label = "Сложность",
                selectedValue = if (difficulty == "medium") "посложнее" else "полегче",
                options = listOf("полегче", "посложнее"),
                onSelected = { value ->
                    difficulty = if (value == "посложнее") "medium" else "easy"
                    LearningPreferences.setDifficulty(context, difficulty)
                },
                modifier = Modifier.weight(1f)
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (isLoading) {
                Text("Загрузка...")
            } else if (current == null || gaps == null) {
                // With the queue empty, equal counts read as all learned. A lesson with no phrases
                // has 0 / 0 and shows the same message.
                if (learnedPhraseCount.value == totalPhraseCount.value) {
                    Text("Все фразы выучены! 👏", style = MaterialTheme.typography.titleMedium)
                    Text("Перейдите на экран «Выученные фразы»", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text("Нет фраз для изучения", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                Text(text = gaps.shown, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
                Text(text = current.translation, style = MaterialTheme.typography.bodyLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "🔊",
                        modifier = Modifier.clickable {
                            // Speech runs in the screen's scope and gets the isSpeaking and isSlow
                            // holders. The 🐌 button below calls speakPhraseSlow with the same
                            // arguments.
                            scope.launch { speakPhraseNormal(ttsManager, current, courseLanguage, courseId, context, isSpeaking, isSlow) }
                        }.padding(8.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "🐌",
                        modifier = Modifier.clickable {
                            scope.launch { speakPhraseSlow(ttsManager, current, courseLanguage, courseId, context, isSpeaking, isSlow) }
                        }.padding(8.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // Any edit clears isCorrect, so a changed answer hides "Далее" until it is checked
                // again.
                OutlinedTextField(
                    value = userInput,
                    onValueChange = { userInput = it; isCorrect = false },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Пропущенные слова") }
                )
                // Set by each wrong check. It is cleared by a right check, or by the
                // resetTryAgainAfterDelay coroutine that each wrong check launches.
                if (showTryAgain.value) {
                    Text("Попробуйте ещё раз", color = MaterialTheme.colorScheme.error)
                }
                if (isCorrect) {
                    Text("Верно!", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Button(onClick = {
                        scope.launch {
                            // The phrase is written as learned before it leaves the queue; current
                            // is the phrase captured when the button was drawn.
                            markPhraseLearned(db, current)
                            phrases.remove(current)
                            // When the chosen phrases are done, the next unlearned one follows.
                            if (phrases.isEmpty()) loadNewPhrase(db, lessonId, sortOrder)?.let { phrases.add(it) }
                            // Counts are refreshed after the queue change, and the input is
                            // cleared only once the database work is done.
                            refreshProgress(db, lessonId, totalPhraseCount, learnedPhraseCount)
                            userInput = ""
                            isCorrect = false
                        }
                    }) { Text("Далее") }
                } else {
                    Button(onClick = {
                        if (AnswerChecker.checkNormalized(userInput, gaps.missing)) {
                            isCorrect = true
                            showTryAgain.value = false
                        } else {
                            showTryAgain.value = true
                            scope.launch { resetTryAgainAfterDelay(showTryAgain) }
                        }
                    }, enabled = userInput.isNotBlank()) { Text("Проверить") }
                }
            }
        }

        LessonNavigationRow(onNavigateToCourses, onNavigateToLessons, onNavigateToModes)
    }

    // Drawn outside the Column, so the dialog sits over the whole screen; tapping outside it or
    // "Понятно" closes it.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Понятно") } },
            title = { Text("Подстановка слов") },
            text = {
                Text(
                    "Заполняем пропуски: во фразе пропущены слова, рядом её перевод.\n" +
                        "Впишите пропущенные слова через пробел и нажмите «Проверить».\n" +
                        "Сложность: полегче — одно слово, посложнее — несколько.\n" +
                        "После верного ответа «Далее» отмечает фразу выученной."
                )
            }
        )
    }
}
