/*
 * Marks a phrase learned in the database, reading nothing from the passed entity except its id.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun markLearned(db: AppDatabase, phrase: PhraseEntity) {
    db.phraseDao().updateLearnedStatus(phrase.id, true)
}
