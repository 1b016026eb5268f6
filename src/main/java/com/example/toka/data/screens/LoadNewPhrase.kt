/*
 * Reads the sort order held in Compose state at call time and returns the first phrase
 * getUnlearnedPhrases yields for the lesson.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun loadNewPhrase(
    database: AppDatabase,
    lessonId: Long,
    sortOrderState: MutableState<String>
): PhraseEntity? {
    val currentSortOrder = sortOrderState.value
    // firstOrNull turns an empty DAO result into null instead of throwing.
    return database.phraseDao().getUnlearnedPhrases(lessonId, currentSortOrder, 1).firstOrNull()
}
