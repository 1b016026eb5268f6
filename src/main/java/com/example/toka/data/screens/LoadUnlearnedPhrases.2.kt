package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun loadUnlearnedPhrases(
    database: AppDatabase,
    lessonId: Long,
    sortOrderState: MutableState<String>,
    limitState: MutableState<Int>
): List<PhraseEntity> {

    // Both states are read once here, so later changes take effect only on the next call.
    val currentSortOrder = sortOrderState.value
    val currentLessonScreenLimit = limitState.value

    return database.phraseDao().getUnlearnedPhrases(lessonId, currentSortOrder, currentLessonScreenLimit)
}
