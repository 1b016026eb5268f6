package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun markPhraseLearned(
    database: AppDatabase,
    currentPhrase: PhraseEntity
) {
    // Only the phrase id is used; other fields of currentPhrase are ignored.
    database.phraseDao().updateLearnedStatus(currentPhrase.id, true)
}
