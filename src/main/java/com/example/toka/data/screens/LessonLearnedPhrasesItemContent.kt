/*
 * Composes one row of a lazy list of PhraseEntity items. For the phrase at the given index, it
 * remembers a LessonLearnedPhrasesScreenLaunchLambda callback and passes it, with the phrase, to
 * LearnedPhraseItem. The callback is rebuilt only when the scope, database, phrase or lesson id
 * changes. The whole body is skipped when the composer is skipping and the change checks find
 * nothing new.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.CoroutineScope

internal class LessonLearnedPhrasesItemContent(
    private val items: List<PhraseEntity>,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val lessonId: Long,
    private val phrases: MutableState<List<PhraseEntity>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller's bits for scope are zero, ask the composer whether scope changed and
        // fold the answer into dirty. The index is handled the same way below.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Nothing changed since the last composition: reuse the previous output
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // This trace start pairs with traceEventEnd at the end of the method, and both run only
        // while a trace is being recorded.
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // The index must lie within items, or this throws.
        val phrase = items[index]
        // The two groups opened here must be closed in reverse order by the endReplaceGroup calls
        // below, or the composer's group nesting breaks.
        composer.startReplaceGroup(1292592961)
        composer.startReplaceGroup(-1066678664)
        // The non-short-circuit or makes all four checks run, so each input is compared and
        // recorded every time. changedInstance compares coroutineScope by identity.
        val invalid = composer.changedInstance(coroutineScope) or composer.changed(db) or
            composer.changed(phrase) or composer.changed(lessonId)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered yet, as on this item's first
        // composition.
        if (invalid || remembered == Composer.Empty) {
            remembered = LessonLearnedPhrasesScreenLaunchLambda(
                coroutineScope,
                db,
                phrase,
                lessonId,
                phrases,
            )
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val updateLearnedPhrase = remembered as Function0<Unit>
        composer.endReplaceGroup()
        (@Composable { LearnedPhraseItem(phrase, updateLearnedPhrase) } as Function2<Composer, Int, Any?>)(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
