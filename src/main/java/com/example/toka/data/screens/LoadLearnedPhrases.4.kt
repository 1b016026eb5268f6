package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

/**
 * Returns whatever getLearnedPhrases yields for lessonId; suspends, so call it from a coroutine.
 */
suspend fun loadLearnedPhrases(
    database: AppDatabase,
    lessonId: Long
): List<PhraseEntity> {
    return database.phraseDao().getLearnedPhrases(lessonId)
}
