/*
 * Forwards its arguments unchanged to updateProgress and adds no logic of its own.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase

suspend fun refreshProgressSecond(
    database: AppDatabase,
    lessonId: Long,
    totalPhraseCountState: MutableState<Int>,
    learnedPhraseCountState: MutableState<Int>
) {
    // Arguments keep the same order, so the total count state comes before the learned count
    // state.
    updateProgress(
        database,
        lessonId,
        totalPhraseCountState,
        learnedPhraseCountState
    )
}
