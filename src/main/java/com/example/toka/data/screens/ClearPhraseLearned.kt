/*
 * Passes the phrase's id and false to the DAO's updateLearnedStatus; no other entity field is
 * read.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun clearPhraseLearned(db: AppDatabase, phrase: PhraseEntity) {
    db.phraseDao().updateLearnedStatus(phrase.id, false)
}
