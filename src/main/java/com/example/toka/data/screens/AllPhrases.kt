/*
 * Returns the phrases the phrase DAO holds for one lesson, adding no filtering or sorting of its
 * own.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun allPhrases(db: AppDatabase, lessonId: Long): List<PhraseEntity> =
    db.phraseDao().getByLesson(lessonId)
