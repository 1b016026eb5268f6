/*
 * Forwards lessonId to resetAllLearnedStatus; refreshLearnedPhrases calls it on Dispatchers.IO.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase

suspend fun resetLearnedStatus(db: AppDatabase, lessonId: Long) {
    db.phraseDao().resetAllLearnedStatus(lessonId)
}
