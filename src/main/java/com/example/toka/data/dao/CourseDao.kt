/*
 * Room access for the courses table: insert, listing by name with or without lesson counts,
 * counting, lookup and deletion by id.
 */
package com.example.toka.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.toka.data.lessonimporter.model.CourseEntity

@Dao
interface CourseDao {

    /**
     * REPLACE deletes and reinserts a course whose primary key already exists; the returned Long
     * is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(course: CourseEntity): Long

    @Query("SELECT * FROM courses ORDER BY name ASC")
    suspend fun getAll(): List<CourseEntity>

    /**
     * LEFT JOIN keeps courses without lessons, and COUNT(l.id) gives them 0 because it skips null
     * ids.
     */
    @Query(
        """
        SELECT c.id, c.name, c.author, c.language,
               COUNT(l.id) AS lessonCount
        FROM   courses  c
        LEFT JOIN lessons l ON l.courseId = c.id
        GROUP BY c.id
        ORDER BY c.name ASC
    """
    )
    suspend fun getAllWithLessonCount(): List<CourseWithStats>

    @Query("SELECT COUNT(*) FROM courses")
    suspend fun getCourseCount(): Int

    @Query("SELECT * FROM courses WHERE id = :id")
    suspend fun getCourseById(id: Long): CourseEntity?

    @Query("DELETE FROM courses WHERE id = :courseId")
    suspend fun deleteById(courseId: Long)
}
