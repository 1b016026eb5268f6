package com.example.toka.data.dao

/** Урок с количеством фраз и выученных */
data class LessonWithStats(
    val id: Long,
    val lessonId: String,
    val lessonNumber: Int,
    val courseId: Long,
    val title: String,
    val description: String,
    val version: Int,
    val phraseCount: Int,
    val learnedPhraseCount: Int,
)
