/*
 * Fetches a lesson's unlearned phrases, passing the current sort order and limit to the DAO; both
 * states are read once per call, so later changes need another call.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun unlearnedPhrases(db: AppDatabase, lessonId: Long, sortOrder: MutableState<String>, limit: MutableState<Int>): List<PhraseEntity> =
    db.phraseDao().getUnlearnedPhrases(lessonId, sortOrder.value, limit.value)
