package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase

/**
 * Suspends until the DAO returns this lesson's learned phrases; call from a coroutine.
 */
private suspend fun learnedPhrases(
    db: AppDatabase,
    lessonId: Long
) = db.phraseDao().getLearnedPhrases(lessonId)
