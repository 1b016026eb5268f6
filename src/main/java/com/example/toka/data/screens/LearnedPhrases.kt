/*
 * Returns the lesson's phrases that the phrase DAO reports as learned, and must be called from a
 * coroutine.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun learnedPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> =
    db.phraseDao().getLearnedPhrases(lessonId)
