package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase

suspend fun refreshProgress(
    database: AppDatabase,
    lessonId: Long,
    totalPhraseCountState: MutableState<Int>,
    learnedPhraseCountState: MutableState<Int>
) {
    // Has the same body as refreshProgressSecond; both only forward to lessonScreenUpdateProgress.
    lessonScreenUpdateProgress(
        database,
        lessonId,
        totalPhraseCountState,
        learnedPhraseCountState
    )
}
