/*
 * Fetches the phrases of one lesson that the phrase DAO's getLearnedPhrases query returns.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun loadLearnedPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> {
    return db.phraseDao().getLearnedPhrases(lessonId)
}
