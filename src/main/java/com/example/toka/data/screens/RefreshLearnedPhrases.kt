/*
 * Calls resetAllLearnedStatus for a whole lesson, then reloads that lesson's list and assigns it
 * to the Compose state, following the same steps as clearPhraseAndRefresh but for a lesson rather
 * than one phrase.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshLearnedPhrases(
    db: AppDatabase,
    lessonId: Long,
    phrases: MutableState<List<PhraseEntity>>
) {
    try {
        withContext(Dispatchers.IO) {
            resetLearnedStatus(db, lessonId)
        }
        // Runs only after the reset has returned, so the query reads the reset rows.
        val learnedPhrases = withContext(Dispatchers.IO) {
            reloadLearnedPhrases(db, lessonId)
        }
        phrases.value = learnedPhrases
    } catch (e: Exception) {
        // Failures are ignored; the list keeps its previous contents.
    }
}
