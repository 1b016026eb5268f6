/*
 * A callback that, each time it is invoked, launches a coroutine that runs clearPhraseAndRefresh
 * with the captured database, phrase, lesson id and phrases state.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LessonLearnedPhrasesScreenLaunchLambda(
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val phrase: PhraseEntity,
    private val lessonId: Long,
    private val phrases: MutableState<List<PhraseEntity>>,
) : Function0<Unit> {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched. The work finishes later, or is
        // cancelled along with coroutineScope.
        coroutineScope.launch {
            clearPhraseAndRefresh(
                db = db,
                phrase = phrase,
                lessonId = lessonId,
                phrases = phrases
            )
        }
    }
}
