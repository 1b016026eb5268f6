/*
 * Sets the learned flag of the given phrase to true by its id through the phrase DAO.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

suspend fun markPhraseLearned(db: AppDatabase, currentPhrase: PhraseEntity) {
    db.phraseDao().updateLearnedStatus(
        currentPhrase.id,
        true
    )
}
