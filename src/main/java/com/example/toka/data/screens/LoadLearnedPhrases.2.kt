package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

/**
 * Reads the lesson's learned phrases through the phrase DAO, without switching dispatcher.
 */
suspend fun loadLearnedPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> =
    db.phraseDao().getLearnedPhrases(lessonId)
