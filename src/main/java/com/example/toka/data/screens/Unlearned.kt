/*
 * Queries a lesson's unlearned phrases using the sort and limit states' values read once at call
 * time.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase

private suspend fun unlearned(
    db: AppDatabase,
    lessonId: Long,
    sortOrder: MutableState<String>,
    limit: MutableState<Int>
) = db.phraseDao().getUnlearnedPhrases(
    lessonId,
    sortOrder.value,
    limit.value
)
