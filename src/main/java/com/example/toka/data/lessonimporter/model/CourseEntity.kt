package com.example.toka.data.lessonimporter.model

/**
 * Only id has a default of 0; name, author and language must always be given.
 */
data class CourseEntity(
    val id: Long = 0,
    val name: String,
    val author: String,
    val language: String
)
