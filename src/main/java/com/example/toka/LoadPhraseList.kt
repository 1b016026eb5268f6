/*
 * Moves from mode selection to the phrase list for the same course and lesson. It first looks up
 * the course's language on the IO dispatcher, then builds the new screen from the selection's ids
 * and titles.
 */
package com.example.toka

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPhraseList(
    screen: Screen.ModeSelection,
    db: AppDatabase,
    currentScreen: MutableState<Screen>)
{
    // Falls back to English when the course is missing or has no language set
    val language = withContext(Dispatchers.IO) {
        db.courseDao().getAllWithLessonCount().find { it.id == screen.courseId }?.language ?: "en"
    }
    // The assignment runs after the lookup resumes in the caller's context, so observers see the
    // phrase list with its resolved language.
    currentScreen.value = Screen.PhraseList(
        courseId    = screen.courseId,
        courseName  = screen.courseName,
        lessonId    = screen.lessonId,
        lessonTitle = screen.lessonTitle,
        courseLanguage = language
    )
}
