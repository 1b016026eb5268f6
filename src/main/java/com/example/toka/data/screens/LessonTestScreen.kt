/*
 * Runs a multiple-choice test over one lesson's phrases and stores the score. buildTestQuestion
 * picks which side of a phrase is asked from the front side mode, and mixes the answer with the
 * same side of other phrases. LessonTestScreen builds one question per phrase when the lesson
 * loads. It then steps through them with three states: the question index, the count of right
 * answers and the chosen choice. Once the index passes the last question, a second effect inserts
 * one TestResultEntity.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.lessonimporter.model.TestResultEntity
import com.example.toka.data.preferences.LearningPreferences
import kotlin.random.Random

/**
 * One question: the front side of a phrase, its other side as the answer, and the choices.
 */
data class TestQuestion(val question: String, val answer: String, val choices: List<String>)

/**
 * Asks the phrase by its front side ("phrase", "translation", or either at random for "mixed");
 * the choices are the right answer and the same side of the other phrases, shuffled.
 */
fun buildTestQuestion(
    phrase: PhraseEntity,
    others: List<PhraseEntity>,
    frontSideMode: String,
    random: Random = Random.Default
): TestQuestion {
    /**
     * True asks the phrase and expects its translation; false asks the translation. Any mode other
     * than "translation" or "mixed" asks the phrase.
     */
    val phraseFirst = when (frontSideMode) {
        "translation" -> false
        "mixed" -> random.nextBoolean()
        else -> true
    }
    val answerOf = { p: PhraseEntity -> if (phraseFirst) p.translation else p.phrase }
    val answer = answerOf(phrase)
    /**
     * distinct drops repeated answers, so there can be fewer choices than one plus others. An
     * answer "A" with others answering "A", "B", "C" gives three choices; with no others there is
     * one.
     */
    val choices = (listOf(answer) + others.map(answerOf)).distinct().shuffled(random)
    return TestQuestion(if (phraseFirst) phrase.phrase else phrase.translation, answer, choices)
}

/**
 * Mode 6, "Тест": each of the lesson's phrases is asked once, in random order, with up to four
 * choices. At the end the score is shown and saved as one test result.
 */
@Composable
fun LessonTestScreen(
    modifier: Modifier = Modifier,
    courseName: String,
    lessonTitle: String,
    lessonId: Long,
    courseId: Long,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    // Read once when the screen enters composition; the same value builds the questions and is
    // saved with the result.
    val frontSideMode = remember { LearningPreferences.getFrontSideMode(context) }
    var questions by remember { mutableStateOf<List<TestQuestion>?>(null) }
    var index by remember { mutableStateOf(0) }
    var correctCount by remember { mutableStateOf(0) }
    // Null until a choice is tapped for the current question; it gates both the choice buttons and
    // the feedback.
    var chosen by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(lessonId) {
        val dao = db.phraseDao()
        // The phrase order comes from shuffled() without the injected Random. Each phrase costs
        // one getRandomPhrases call asking for 3 others.
        questions = dao.getByLesson(lessonId).shuffled().map { phrase ->
            buildTestQuestion(phrase, dao.getRandomPhrases(lessonId, phrase.id, 3), frontSideMode)
        }
    }

    val loaded = questions
    // An empty lesson never counts as finished, so no result is saved for it. index only grows, so
    // once this is true it stays true.
    val finished = loaded != null && loaded.isNotEmpty() && index >= loaded.size
    // Keyed by finished, so the insert runs when it turns true, not on each recomposition.
    LaunchedEffect(finished) {
        if (finished) {
            db.testResultDao().insert(
                TestResultEntity(
                    lessonId = lessonId,
                    timestamp = System.currentTimeMillis(),
                    questionCount = loaded.size,
                    correctCount = correctCount,
                    frontSideMode = frontSideMode
                )
            )
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = lessonTitle, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Text(
            text = "Тест: проверка знаний по уроку",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // finished is tested before the else branch, so loaded[index] is only read while index
            // is in range.
            when {
                loaded == null -> Text("Загрузка...")
                loaded.isEmpty() -> Text("В уроке нет фраз для теста")
                finished -> {
                    Text("Тест завершён", style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "Результат: $correctCount из ${loaded.size}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                else -> {
                    val question = loaded[index]
                    // Shown 1-based: index 0 reads as question 1.
                    Text("Вопрос ${index + 1} из ${loaded.size}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = question.question, style = MaterialTheme.typography.headlineSmall)
                    // Buttons are disabled once chosen is set, so only the first tap per question
                    // can raise correctCount.
                    question.choices.forEach { choice ->
                        OutlinedButton(
                            onClick = {
                                chosen = choice
                                if (choice == question.answer) correctCount++
                            },
                            enabled = chosen == null,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(choice) }
                    }
                    val answered = chosen
                    if (answered != null) {
                        Text(
                            text = if (answered == question.answer) "Верно!" else "Неверно. Правильный ответ: ${question.answer}",
                            color = if (answered == question.answer) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold
                        )
                        // Clearing chosen re-enables the choices. On the last question index
                        // becomes loaded.size, which makes finished true.
                        Button(onClick = { chosen = null; index++ }) { Text("Далее") }
                    }
                }
            }
        }
        LessonNavigationRow(onNavigateToCourses, onNavigateToLessons, onNavigateToModes)
    }
}
