package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

private suspend fun markLearned(
    db: AppDatabase,
    currentPhrase: PhraseEntity
) {
    // Only the id and true are passed; other fields of currentPhrase are ignored.
    db.phraseDao().updateLearnedStatus(
        currentPhrase.id,
        true
    )
}
