/*
 * Queries a lesson's unlearned phrases, reading sort order and limit from Compose state once per
 * call, so later state changes need another call to apply.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun loadUnlearnedPhrases(
    db: AppDatabase,
    lessonId: Long,
    sortOrder: MutableState<String>,
    limit: MutableState<Int>
): List<PhraseEntity> {
    return db.phraseDao().getUnlearnedPhrases(
        lessonId,
        sortOrder.value,
        limit.value
    )
}
