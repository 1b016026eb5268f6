package com.example.toka.data.lessonimporter.model

/**
 * lessonId is a Long, so it holds LessonEntity.id, not the String lessonId.
 */
data class PhraseEntity(
    val id: Long = 0,
    val lessonId: Long,
    val phrase: String,
    val translation: String,
    val imageFileName: String? = null,
    val isLearned: Boolean = false
)
