package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

/**
 * Which phrases count as learned is decided by the DAO query.
 */
suspend fun loadLearnedPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> {
    return db.phraseDao().getLearnedPhrases(lessonId)
}
