/*
 * Switches the UI from a mode-selection screen to the flashcards screen, carrying over the course
 * and lesson fields and adding the course's language.
 */
package com.example.toka

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openFlashcards(
    screen: Screen,
    db: AppDatabase,
    currentScreen: MutableState<Screen>
) {
    // Reads all courses off the main thread and takes the language of the one matching courseId,
    // falling back to "en" when none matches.
    val courseLanguage = withContext(Dispatchers.IO) {
        db.courseDao().getAllWithLessonCount()
            .firstOrNull { it.id == (screen as Screen.ModeSelection).courseId }?.language ?: "en"
    }
    // screen must be a Screen.ModeSelection, or the cast throws before currentScreen changes.
    val ms = screen as Screen.ModeSelection
    currentScreen.value = Screen.Flashcards(
        ms.courseId, ms.courseName, ms.lessonId, ms.lessonTitle, courseLanguage
    )
}
