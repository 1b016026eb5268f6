/*
 * Forwards the lesson id and both Compose counter states, for total and learned phrases, unchanged
 * to updateProgress.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase

suspend fun refreshLessonProgress(
    db: AppDatabase,
    lessonId: Long,
    totalPhraseCount: MutableState<Int>,
    learnedPhraseCount: MutableState<Int>
) {
    updateProgress(
        db,
        lessonId,
        totalPhraseCount,
        learnedPhraseCount
    )
}
