/*
 * Returns the DAO's getLearnedPhrases result for lessonId directly; the caller chooses the
 * dispatcher it runs on.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun reloadLearnedPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> =
    db.phraseDao().getLearnedPhrases(lessonId)
