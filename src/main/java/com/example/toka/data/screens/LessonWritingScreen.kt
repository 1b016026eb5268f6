/*
 * Runs a typing drill for one lesson: unlearned phrases are loaded from the app database, shown
 * one at a time with their translation, and the user types the phrase until AnswerChecker accepts
 * it. LessonWritingScreen owns all drill state in remembered MutableStates and passes
 * WritingExercise plain values plus callbacks, so every change to the list, index and answer flags
 * happens in the screen. Confirming a correct answer writes the learned flag to the database,
 * removes the phrase from the in-memory list and recounts progress. The three MenuButton settings
 * are saved through LearningPreferences, and changing order or count reruns the loading effect.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.preferences.LearningPreferences
import com.example.toka.data.utils.AnswerChecker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * courseName and the three navigation callbacks are used only by the bottom buttons; the drill
 * itself depends on lessonId and the remembered settings.
 */
@Composable
fun LessonWritingScreen(
    modifier: Modifier = Modifier,
    courseId: Long,
    courseName: String,
    lessonId: Long,
    lessonTitle: String,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()

    // The outer MutableState wraps a snapshot list, so both kinds of change trigger recomposition:
    // the loader edits the inner list in place with clear/addAll, while onNext assigns a whole new
    // list.
    val phrases = remember { mutableStateOf(mutableStateListOf<PhraseEntity>()) }
    // The two counts feed the "Выучено" header and the empty-state choice; they are set by the
    // loader and again by updateProgress after each learned phrase.
    val totalPhraseCount = remember { mutableStateOf(0) }
    val learnedPhraseCount = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }

    // Сохранённые настройки обучения
    var sortOrder by remember { mutableStateOf(LearningPreferences.getSortOrder(context)) }
    // A limit of -1 means no cap; any other value keeps only the first limit phrases after
    // sorting.
    var limit by remember { mutableStateOf(LearningPreferences.getLimit(context)) }
    // difficulty is not a key of the loading effect, so changing it only changes what
    // WritingExercise shows and never reloads phrases.
    var difficulty by remember { mutableStateOf(LearningPreferences.getDifficulty(context)) }

    // The index stays in range because onNext resets it to 0 when it falls past the end and the
    // Назад/Вперёд buttons wrap around; getOrNull covers any other out-of-range value.
    val currentPhraseIndex = remember { mutableStateOf(0) }
    val userInput = remember { mutableStateOf("") }
    // null means not yet accepted and true means accepted; a failed check leaves it unchanged and
    // raises showTryAgain instead.
    val isCorrect = remember { mutableStateOf<Boolean?>(null) }
    val showTryAgain = remember { mutableStateOf(false) }

    val showHelp = remember { mutableStateOf(false) }

    // Recounts by fetching the full lists and taking their sizes, so the header matches the
    // database right after the learned flag is written; as a local suspend function it can only be
    // called from coroutines in this composable.
    suspend fun updateProgress(database: AppDatabase, lessonId: Long, totalCount: MutableState<Int>, learnedCount: MutableState<Int>) {
        val dao = database.phraseDao()
        totalCount.value = dao.getByLesson(lessonId).size
        learnedCount.value = dao.getLearnedPhrases(lessonId).size
    }

    // The effect restarts, cancelling any run still in progress, whenever lessonId, sortOrder or
    // limit changes. For example, with 12 phrases of which 4 are learned, the header becomes 4 /
    // 12, and with a limit of 5 the drill gets 5 of the 8 unlearned phrases.
    LaunchedEffect(lessonId, sortOrder, limit) {
        isLoading.value = true
        try {
            val allPhrasesList = withContext(Dispatchers.IO) {
                database.phraseDao().getByLesson(lessonId)
            }
            totalPhraseCount.value = allPhrasesList.size
            val learnedList = withContext(Dispatchers.IO) {
                database.phraseDao().getLearnedPhrases(lessonId)
            }
            learnedPhraseCount.value = learnedList.size
            val phrasesList = withContext(Dispatchers.IO) {
                // Загружаем невыученные фразы с учётом лимита
                val unlearned = database.phraseDao().getUnlearnedPhrases(lessonId)
                // Only "alphabet" sorts by the phrase text; every other value, including "random",
                // shuffles, so each reload gives a new order.
                when (sortOrder) {
                    "alphabet" -> unlearned.sortedBy { it.phrase }
                    else -> unlearned.shuffled()
                }.let {
                    // take never pads: with 3 unlearned phrases and a limit of 10, all 3 are kept.
                    if (limit != -1) it.take(limit) else it
                }
            }
            // The drill position and answer state are reset together, so the first phrase of a new
            // set never inherits an earlier input or a "correct" mark.
            phrases.value.clear()
            phrases.value.addAll(phrasesList)
            currentPhraseIndex.value = 0
            userInput.value = ""
            isCorrect.value = null
            showTryAgain.value = false
        } catch (e: Exception) {
            // Ошибки загрузки игнорируются
        } finally {
            // Being in finally, the loading text is cleared after an exception or a cancelled run
            // as well.
            isLoading.value = false
        }
    }

    // The Box lets the navigation column, aligned to BottomCenter and drawn after the main column,
    // sit on top of the drill area.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = lessonTitle, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)

                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Выучено: ${learnedPhraseCount.value} / ${totalPhraseCount.value}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    TextButton(onClick = { showHelp.value = true }, modifier = Modifier.padding(end = 4.dp)) { Text(text = "?", style = MaterialTheme.typography.labelLarge) }
                }

                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Display labels are mapped back to stored values: "А→Я" becomes "alphabet"
                    // and anything else "random". Assigning sortOrder restarts the loading effect.
                    MenuButton(label = "Порядок", selectedValue = when(sortOrder) { "alphabet" -> "А→Я"; else -> "Случайно" }, options = listOf("А→Я", "Случайно"), onSelected = { value ->
                        sortOrder = when(value) { "А→Я" -> "alphabet"; else -> "random" }
                        LearningPreferences.setSortOrder(context, sortOrder)
                    }, modifier = Modifier.weight(1f))
                    // Mapping examples: "по 10" gives 10, "Все" gives -1, and "по 5" falls to the
                    // else branch and gives 5. The card shows "Все" for -1 and the bare number
                    // otherwise.
                    MenuButton(label = "Сколько", selectedValue = when(limit) { -1 -> "Все"; else -> limit.toString() }, options = listOf("по 5", "по 10", "по 15", "Все"), onSelected = { value ->
                        limit = when(value) { "Все" -> -1; "по 10" -> 10; "по 15" -> 15; else -> 5 }
                        LearningPreferences.setLimit(context, limit)
                    }, modifier = Modifier.weight(1f))
                    // A stored value other than "easy" or "medium" is shown as "полегче", and any
                    // choice is stored as "easy" unless it is "посложнее".
                    MenuButton(label = "Сложность", selectedValue = when(difficulty) { "easy" -> "полегче"; "medium" -> "посложнее"; else -> "полегче" }, options = listOf("полегче", "посложнее"), onSelected = { value ->
                        difficulty = when(value) { "полегче" -> "easy"; "посложнее" -> "medium"; else -> "easy" }
                        LearningPreferences.setDifficulty(context, difficulty)
                    }, modifier = Modifier.weight(1f))
                }
            }

            // Exactly one of three states is shown: loading text, an empty-list message, or the
            // exercise for the current phrase.
            if (isLoading.value) {
                Text("Загрузка...", modifier = Modifier.padding(vertical = 32.dp))
            } else if (phrases.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The message depends only on the counts, so it congratulates exactly when
                        // the learned count equals the lesson total and shows the neutral text
                        // otherwise.
                        if (learnedPhraseCount.value == totalPhraseCount.value) {
                            Text(text = "Все фразы выучены! 👏", style = MaterialTheme.typography.titleMedium)
                            Text(text = "Перейдите на экран «Выученные фразы»", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        } else {
                            Text(text = "Нет фраз для изучения", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            } else {
                // getOrNull makes an index past the end render nothing instead of throwing.
                val currentPhrase = phrases.value.getOrNull(currentPhraseIndex.value)
                if (currentPhrase != null) {
                    WritingExercise(
                        phrase = currentPhrase,
                        difficulty = difficulty,
                        userInput = userInput.value,
                        onInputChange = { userInput.value = it },
                        isCorrect = isCorrect.value,
                        showTryAgain = showTryAgain.value,
                        onCheck = {
                            if (AnswerChecker.checkNormalized(userInput.value, currentPhrase.phrase)) {
                                // A correct check clears any pending "try again" text at once; the
                                // correct state then lasts until onClear, onNext or a navigation
                                // button resets it.
                                isCorrect.value = true
                                showTryAgain.value = false
                            } else {
                                showTryAgain.value = true
                                // The warning disappears 1.5 s after each wrong check; every wrong
                                // check starts its own timer in the screen's scope.
                                scope.launch { delay(1500); showTryAgain.value = false }
                            }
                        },
                        onClear = { userInput.value = ""; isCorrect.value = null; showTryAgain.value = false },
                        onNext = {
                            scope.launch {
                                withContext(Dispatchers.IO) {
                                    // The learned flag is written on the IO dispatcher first, so
                                    // updateProgress below already counts this phrase.
                                    database.phraseDao().updateLearnedStatus(currentPhrase.id, true)
                                }
                                // A new list is built and assigned instead of editing the current
                                // one in place. The phrase itself is removed, as the index may
                                // have moved meanwhile (a second tap); the index is kept, so the
                                // following phrase slides into the same slot.
                                val updatedPhrases = phrases.value.toMutableStateList().apply { remove(currentPhrase) }
                                phrases.value = updatedPhrases
                                updateProgress(database, lessonId, totalPhraseCount, learnedPhraseCount)
                                // With 3 phrases and index 2, removing that phrase leaves size 2,
                                // so the index wraps to 0; when the list becomes empty the index
                                // is left as is and the empty-state branch takes over.
                                if (currentPhraseIndex.value >= updatedPhrases.size && updatedPhrases.isNotEmpty()) currentPhraseIndex.value = 0
                                userInput.value = ""
                                isCorrect.value = null
                                showTryAgain.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }

        // The bottom controls appear only while a drill is on screen, so their index arithmetic
        // never sees an empty list.
        if (!isLoading.value && phrases.value.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Назад wraps from the first phrase to the last, e.g. with 4 phrases index 0
                    // becomes 3; both buttons also clear the answer state so a "correct" mark does
                    // not carry to another phrase.
                    Button(onClick = { if (currentPhraseIndex.value > 0) currentPhraseIndex.value--; else currentPhraseIndex.value = phrases.value.size - 1; userInput.value = ""; isCorrect.value = null; showTryAgain.value = false }, modifier = Modifier.weight(1f)) { Text("Назад") }
                    // Вперёд wraps from the last phrase back to index 0.
                    Button(onClick = { if (currentPhraseIndex.value < phrases.value.size - 1) currentPhraseIndex.value++; else currentPhraseIndex.value = 0; userInput.value = ""; isCorrect.value = null; showTryAgain.value = false }, modifier = Modifier.weight(1f)) { Text("Вперёд") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = onNavigateToCourses, modifier = Modifier.weight(1f)) { Text("Курсы") }
                    Button(onClick = onNavigateToLessons, modifier = Modifier.weight(1f)) { Text("Уроки") }
                    Button(onClick = onNavigateToModes, modifier = Modifier.weight(1f)) { Text("Режимы") }
                }
            }
        }
    }

    // The dialog sits outside the Box and is shown only while showHelp is true; dismissing or
    // confirming both clear the flag.
    if (showHelp.value) {
        AlertDialog(
            onDismissRequest = { showHelp.value = false },
            title = { Text("Справка") },
            text = { Text("Все фразы выучены!\n\nЧтобы повторить фразу:\n1. Перейдите на экран 'Выученные фразы' через кнопку 'Уроки'.\n2. По карточке фразы, которую хотите повторить, перейдите на экран 'Изучение фразы'. Сделайте нужное количество повторений, затем нажмите 'Готово'.\n3. Фраза попадёт обратно в изучаемые.\n\nПри необходимости повторите для других фраз.") },
            confirmButton = { TextButton(onClick = { showHelp.value = false }) { Text("Понятно") } }
        )
    }
}

/**
 * Renders one phrase entirely from its parameters and reports input and button presses through
 * callbacks; the only state it keeps itself is hint visibility and the keyboard handling.
 */
@Composable
private fun WritingExercise(
    phrase: PhraseEntity,
    difficulty: String,
    userInput: String,
    onInputChange: (String) -> Unit,
    isCorrect: Boolean?,
    showTryAgain: Boolean,
    onCheck: () -> Unit,
    onClear: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    val keyboardController = LocalSoftwareKeyboardController.current

    // Автоматически скрываем клавиатуру когда ответ правильный
    LaunchedEffect(isCorrect) {
        if (isCorrect == true) keyboardController?.hide()
    }
    // Keyed on the phrase, so a hint still showing does not carry over to the next phrase.
    val showHint = remember(phrase) { mutableStateOf(false) }
    // The hint timer runs in this scope, so it is cancelled when the exercise leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()

    Column(modifier = modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedTextField(
            value = userInput,
            onValueChange = { onInputChange(it); if (isCorrect == true) onClear() },
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            label = { Text("Ваш ответ") },
            placeholder = { Text("Введите фразу") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, keyboardType = KeyboardType.Text)
        )

        if (showTryAgain) {
            Text(text = "Попробуйте ещё раз", modifier = Modifier.padding(bottom = 12.dp), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        }

        // In easy mode the answer is shown openly until it is accepted.
        if (difficulty == "easy" && isCorrect != true) {
            Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "Правильный ответ:", modifier = Modifier.padding(bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Text(text = phrase.phrase, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
                }
            }
        }

        // The translation is the prompt and is shown at every difficulty.
        Card(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
            Text(text = phrase.translation, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }

        // In medium mode the answer appears only while the hint timer is running.
        if (difficulty == "medium" && isCorrect != true && showHint.value) {
            Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "Подсказка:", modifier = Modifier.padding(bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Text(text = phrase.phrase, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
                }
            }
        }

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Стереть also stays enabled after a correct answer, so the accepted state can be
                // cleared even with an empty field.
                Button(onClick = { onClear(); keyboardController?.hide() }, modifier = Modifier.weight(1f), enabled = userInput.isNotBlank() || isCorrect == true) { Text("Стереть") }
                // Checking requires at least one non-whitespace character.
                Button(onClick = { onCheck() }, modifier = Modifier.weight(1f), enabled = userInput.trim().isNotEmpty()) { Text("Проверить") }
            }
            if (difficulty == "medium" && isCorrect != true && userInput.isNotBlank()) {
                // Each tap shows the hint for 5 s through its own coroutine; the button is offered
                // only in medium mode once something has been typed.
                Button(onClick = { showHint.value = true; coroutineScope.launch { delay(5000); showHint.value = false } }, modifier = Modifier.fillMaxWidth()) { Text("Подсказка") }
            }
            if (isCorrect == true) {
                // Далее is shown only after a correct check and calls onNext, which marks the
                // phrase learned.
                TextButton(onClick = onNext, modifier = Modifier.padding(vertical = 16.dp)) { Text("Далее") }
            }
        }
    }
}

/**
 * Shows a caption and the current value on a clickable card and opens a dropdown of options; the
 * chosen option string goes to onSelected, and the caller maps it to its own stored value.
 */
@Composable
internal fun MenuButton(
    label: String,
    selectedValue: String,
    options: List<String>,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each MenuButton keeps its own open/closed flag, so opening one menu does not affect the
    // others.
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier
                .clickable { expanded = true }
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = selectedValue,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
        }

        // Dismissing the menu closes it without calling onSelected; picking an item reports the
        // option and then closes it.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = { onSelected(option); expanded = false }
                )
            }
        }
    }
}
