/*
 * Room table recording each test run against a lesson, removed together with that lesson through
 * the cascading foreign key.
 */
package com.example.toka.data.lessonimporter.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "test_results",
    foreignKeys = [ForeignKey(entity = LessonEntity::class, parentColumns = ["id"], childColumns = ["lessonId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("lessonId")]
)
data class TestResultEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val lessonId: Long,            // к какому уроку относится тест
    @ColumnInfo(name = "testedAt")
    val timestamp: Long,           // когда пройден
    val questionCount: Int,        // сколько фраз тестировалось
    val correctCount: Int,         // из них сколько угадано
    val frontSideMode: String
)
