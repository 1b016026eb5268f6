package com.example.toka.data.lessonimporter.model

/**
 * Two ids: lessonId is a String, while the Long id matches PhraseEntity.lessonId by type.
 */
data class LessonEntity (
    val id: Long=0,
    val lessonId: String,       // твой собственный id урока
    val lessonNumber: Int,      // номер урока в курсе
    val courseId: Long,
    val title: String,
    val description: String,
    val version: Int
)
