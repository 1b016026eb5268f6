/*
 * Sets one phrase's learned flag to false, then reloads the lesson's list through
 * getLearnedPhrases and stores it in the Compose state; both database calls run on Dispatchers.IO.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearPhraseAndRefresh(
    db: AppDatabase,
    phrase: PhraseEntity,
    lessonId: Long,
    phrases: MutableState<List<PhraseEntity>>
) {
    try {
        withContext(Dispatchers.IO) {
            clearPhraseLearned(db, phrase)
        }
        // The reload starts only after the update returns, so the query sees the cleared flag; if
        // either step throws, phrases.value is not assigned.
        val learnedPhrases = withContext(Dispatchers.IO) {
            reloadPhrasesAfterClear(db, lessonId)
        }
        phrases.value = learnedPhrases
    } catch (e: Exception) {
        // Failures are ignored; the list keeps its previous contents.
    }
}
