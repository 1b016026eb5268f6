package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

/**
 * Returns whatever the DAO's getByLesson query yields for lessonId.
 */
suspend fun loadAllPhrases(
    database: AppDatabase,
    lessonId: Long
): List<PhraseEntity> {
    return database.phraseDao().getByLesson(lessonId)
}
