package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

private suspend fun newPhrase(
    db: AppDatabase,
    lessonId: Long,
    sortOrder: MutableState<String>
): PhraseEntity? {
    // Requests a single row, picked by the current value of sortOrder.
    val result = db.phraseDao().getUnlearnedPhrases(
        lessonId = lessonId,
        sortOrder = sortOrder.value,
        limit = 1
    )
    // Null when no unlearned phrase comes back for this lesson.
    return result.firstOrNull()
}
