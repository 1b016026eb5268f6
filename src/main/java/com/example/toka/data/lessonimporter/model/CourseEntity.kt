package com.example.toka.data.lessonimporter.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id has a default of 0; name, author and language must always be given.
 */
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val author: String,
    val language: String
)
