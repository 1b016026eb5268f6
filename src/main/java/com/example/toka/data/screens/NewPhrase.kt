package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity

// Next unlearned phrase in the current sort order, or null when none is left.
suspend fun newPhrase(db: AppDatabase, lessonId: Long, sortOrder: MutableState<String>): PhraseEntity? =
    db.phraseDao().getUnlearnedPhrases(lessonId, sortOrder.value, 1).firstOrNull()
