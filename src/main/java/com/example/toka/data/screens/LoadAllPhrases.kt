/*
 * Fetches every phrase of one lesson through the phrase DAO's getByLesson query.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun loadAllPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> {
    return db.phraseDao().getByLesson(lessonId)
}
