/*
 * Room table of lessons, each belonging to one course row, and deleted automatically when that
 * course is deleted.
 */
package com.example.toka.data.lessonimporter.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "lessons",
    foreignKeys = [ForeignKey(entity = CourseEntity::class, parentColumns = ["id"], childColumns = ["courseId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["courseId", "lessonId"], unique = true)]
)
data class LessonEntity (
    @PrimaryKey(autoGenerate = true)
    val id: Long=0,
    val lessonId: String,       // твой собственный id урока
    val lessonNumber: Int,      // номер урока в курсе
    val courseId: Long,
    val title: String,
    val description: String,
    val version: Int
)
