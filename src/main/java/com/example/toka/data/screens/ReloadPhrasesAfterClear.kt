/*
 * Makes the same getLearnedPhrases call as reloadLearnedPhrases; clearPhraseAndRefresh uses it
 * after one phrase is cleared.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun reloadPhrasesAfterClear(db: AppDatabase, lessonId: Long): List<PhraseEntity> =
    db.phraseDao().getLearnedPhrases(lessonId)
