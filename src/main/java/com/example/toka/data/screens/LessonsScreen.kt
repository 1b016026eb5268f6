/*
 * Lists the lessons of one course and passes the tapped lesson on. The lessons come from the
 * lesson DAO once per course id into a nullable state: null means still loading, and an empty list
 * means the course has none. Each lesson shows as a card with its title, description, and learned
 * and total phrase counts. A tap reports the lesson's id and title through onLessonClick, and the
 * button at the bottom calls onBackClick.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.example.toka.data.dao.LessonWithStats
import com.example.toka.data.db.AppDatabase

/**
 * The lessons of one course in lesson-number order, each with its learned and total phrase counts.
 * Tapping a lesson reports its row id and title.
 */
@Composable
fun LessonsScreen(
    modifier: Modifier = Modifier,
    courseId: Long,
    courseName: String,
    onBackClick: () -> Unit,
    onLessonClick: (lessonId: Long, lessonTitle: String) -> Unit
) {
    val db = AppDatabase.getDatabase(LocalContext.current)
    // Starts as null, so the first frame shows the loading text.
    var lessons by remember { mutableStateOf<List<LessonWithStats>?>(null) }

    // Keyed by courseId: the query runs again only if the course changes, and it is cancelled if
    // the screen leaves composition.
    LaunchedEffect(courseId) {
        lessons = db.lessonDao().getWithPhraseCount(courseId)
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header is the course name handed in by the caller, not read from the database.
        Text(
            text = courseName,
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "тап по уроку -> выбор режима.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Copied to a local val so the when can smart-cast it after the null check.
        val loaded = lessons
        when {
            loaded == null -> Text("Загрузка...")
            loaded.isEmpty() -> Text("В курсе нет уроков")
            else -> LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No key is given, so cards are identified by their position in loaded.
                items(loaded) { lesson ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        // clickable comes before padding, so the padded area of the card also
                        // takes the tap.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onLessonClick(lesson.id, lesson.title) }
                                .padding(16.dp)
                        ) {
                            Text(text = lesson.title, style = MaterialTheme.typography.titleMedium)
                            Text(
                                text = lesson.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Both counts come as fields of LessonWithStats, so a lesson with no
                            // phrases reads 0 / 0.
                            Text(
                                text = "Выучено: ${lesson.learnedPhraseCount} / ${lesson.phraseCount}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
        // The label reads "Курсы", but the button only calls onBackClick; where that leads is up
        // to the caller.
        Button(onClick = onBackClick, modifier = Modifier.padding(bottom = 16.dp)) {
            Text("Курсы")
        }
    }
}
