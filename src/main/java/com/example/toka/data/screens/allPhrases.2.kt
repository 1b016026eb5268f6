package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase

/**
 * Fetches the lesson's phrases through the DAO; suspends, so call from a coroutine.
 */
private suspend fun allPhrases(
    db: AppDatabase,
    lessonId: Long
) = db.phraseDao().getByLesson(lessonId)
