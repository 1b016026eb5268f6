package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase

/**
 * Recounts the lesson's phrases and its learned phrases from the database into the two states.
 */
suspend fun updateProgress(
    db: AppDatabase,
    lessonId: Long,
    totalPhraseCount: MutableState<Int>,
    learnedPhraseCount: MutableState<Int>
) {
    totalPhraseCount.value = db.phraseDao().getByLesson(lessonId).size
    learnedPhraseCount.value = db.phraseDao().getLearnedPhrases(lessonId).size
}
