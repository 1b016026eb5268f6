/*
 * Room access for the lessons table, where most reads come both as a blocking Sync method and as a
 * suspend method with the same SQL; per-course reads return lessons in lessonNumber order, and
 * getWithPhraseCount joins phrases to report progress.
 */
package com.example.toka.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.toka.data.lessonimporter.model.LessonEntity

@Dao
interface LessonDao {

    /**
     * Sync variants block the calling thread; Room rejects them on the main thread unless
     * main-thread queries are allowed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSync(lesson: LessonEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(lesson: LessonEntity): Long

    @Query("SELECT * FROM lessons WHERE courseId = :courseId ORDER BY lessonNumber ASC")
    fun getByCourseSync(courseId: Long): List<LessonEntity>

    @Query("SELECT * FROM lessons WHERE courseId = :courseId AND lessonId = :lessonId LIMIT 1")
    fun getByCourseAndLessonIdSync(courseId: Long, lessonId: String): LessonEntity?

    @Query("SELECT * FROM lessons WHERE id = :id")
    suspend fun getLessonById(id: Long): LessonEntity?

    @Query("SELECT * FROM lessons ORDER BY lessonNumber ASC")
    suspend fun getAll(): List<LessonEntity>

    @Query("SELECT * FROM lessons WHERE courseId = :courseId ORDER BY lessonNumber ASC")
    suspend fun getByCourse(courseId: Long): List<LessonEntity>

    @Query("SELECT * FROM lessons WHERE courseId = :courseId AND lessonId = :lessonId LIMIT 1")
    suspend fun getByCourseAndLessonId(courseId: Long, lessonId: String): LessonEntity?

    /** Уроки с количеством фраз и выученных */
    @Query("""
        SELECT
            l.id, l.lessonId, l.lessonNumber, l.courseId,
            l.title, l.description, l.version,
            COUNT(p.id)                      AS phraseCount,
            SUM(CASE WHEN p.isLearned = 1 THEN 1 ELSE 0 END) AS learnedPhraseCount
        FROM   lessons l
        LEFT JOIN phrases p ON p.lessonId = l.id
        WHERE  l.courseId = :courseId
        GROUP BY l.id
        ORDER BY l.lessonNumber ASC
    """)
    /**
     * For a lesson without phrases the LEFT JOIN yields one row of nulls, so phraseCount is 0 and
     * the CASE maps the null isLearned to 0, giving learnedPhraseCount 0 instead of null.
     */
    suspend fun getWithPhraseCount(courseId: Long): List<LessonWithStats>
}
