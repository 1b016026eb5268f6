/*
 * Room table of phrases with their translations, each tied to one lesson row and deleted along
 * with it.
 */
package com.example.toka.data.lessonimporter.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "phrases",
    foreignKeys = [ForeignKey(entity = LessonEntity::class, parentColumns = ["id"], childColumns = ["lessonId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("lessonId")]
)
data class PhraseEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val lessonId: Long,
    val phrase: String,
    val translation: String,
    val imageFileName: String? = null,
    val isLearned: Boolean = false,
    val displayOrder: Int = 0      // место фразы в файле урока
)
