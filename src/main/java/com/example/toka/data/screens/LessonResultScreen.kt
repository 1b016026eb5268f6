/*
 * Shows how far a lesson has come: the share of its phrases that are learned, and its latest test
 * results. learnedPercentage turns the learned and total counts into a whole percentage.
 * LessonResultScreen fills three states in one effect per lesson id, then draws the percentage
 * card and the result lines from them.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.lessonimporter.model.TestResultEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Learned phrases as a whole percentage of all; a lesson with no phrases is at 0 %.
 */
fun learnedPercentage(learned: Int, total: Int): Int = if (total == 0) 0 else learned * 100 / total

/**
 * Mode 7, "Результат": learned phrases of all with the percentage, and the recent tests, newest
 * first.
 */
@Composable
fun LessonResultScreen(
    modifier: Modifier = Modifier,
    courseName: String,
    lessonTitle: String,
    lessonId: Long,
    courseId: Long,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    val db = AppDatabase.getDatabase(LocalContext.current)
    val learnedPhrases = remember { mutableStateOf<List<PhraseEntity>>(emptyList()) }
    val totalPhrases = remember { mutableStateOf(0) }
    // Null marks the results as not loaded yet; an empty list means the lesson has no tests.
    var results by remember { mutableStateOf<List<TestResultEntity>?>(null) }

    // The three loads run one after another. Until the total arrives it is 0, so the card reads 0
    // %.
    LaunchedEffect(lessonId) {
        totalPhrases.value = countLessonPhrases(db, lessonId)
        learnedPhrases.value = loadLearnedPhrases(db, lessonId)
        results = loadRecentResults(db, lessonId)
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = lessonTitle, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Card(modifier = Modifier.fillMaxWidth()) {
            // The percentage is worked out again on every composition with integer division, so it
            // truncates: 7 learned of 9 gives 700 / 9 = 77, not 78.
            with(LessonResultCardContent(learnedPercentage(learnedPhrases.value.size, totalPhrases.value), learnedPhrases, totalPhrases)) {
                Content()
            }
        }
        Text("Последние тесты", style = MaterialTheme.typography.titleMedium)
        Column(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Copied to a local val so the when below can smart-cast it after the null check.
            val loaded = results
            // Remembered so the formatter is built once; it uses the device's default locale and
            // time zone and a 24-hour clock.
            val format = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
            when {
                // Each line shows the result's time, the correct count out of the questions asked,
                // and the front side mode in words from frontSideModeLabel.
                loaded == null -> Text("Загрузка...")
                loaded.isEmpty() -> Text("Тестов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> loaded.forEach { result ->
                    Text(
                        "${format.format(Date(result.timestamp))} — ${result.correctCount} из ${result.questionCount} " +
                            "(${frontSideModeLabel(result.frontSideMode)})"
                    )
                }
            }
        }
        LessonNavigationRow(onNavigateToCourses, onNavigateToLessons, onNavigateToModes)
    }
}
