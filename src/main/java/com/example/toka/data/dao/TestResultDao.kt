/*
 * Room access for test results of a lesson: insert, newest-first reads, and deletion by lesson.
 */
package com.example.toka.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.toka.data.lessonimporter.model.TestResultEntity

@Dao
interface TestResultDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(result: TestResultEntity)

    /**
     * The default of 5 caps the rows returned, and a lesson with fewer results returns fewer.
     */
    @Query("SELECT * FROM test_results WHERE lessonId = :lessonId ORDER BY testedAt DESC LIMIT :limit")
    suspend fun getRecentResults(lessonId: Long, limit: Int = 5): List<TestResultEntity>

    @Query("DELETE FROM test_results WHERE lessonId = :lessonId")
    suspend fun deleteByLesson(lessonId: Long)
}
