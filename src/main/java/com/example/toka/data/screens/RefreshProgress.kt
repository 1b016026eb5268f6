/*
 * Refreshes a lesson's progress by passing the database, lesson id and both count states unchanged
 * to updateProgress, and does nothing else.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase

suspend fun refreshProgress(db: AppDatabase, lessonId: Long, totalPhraseCount: MutableState<Int>, learnedPhraseCount: MutableState<Int>) {
    updateProgress(db, lessonId, totalPhraseCount, learnedPhraseCount)
}
