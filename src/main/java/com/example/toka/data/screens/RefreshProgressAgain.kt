/*
 * Suspending wrapper that hands the database, lesson id and both count states unchanged to
 * updateProgress.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase

// Refresh progress counts
private suspend fun refreshProgressAgain(
    db: AppDatabase,
    lessonId: Long,
    totalPhraseCount: MutableState<Int>,
    learnedPhraseCount: MutableState<Int>
) {
    // Named arguments keep the two Int count states from being swapped.
    updateProgress(
        db = db,
        lessonId = lessonId,
        totalPhraseCount = totalPhraseCount,
        learnedPhraseCount = learnedPhraseCount
    )
}
