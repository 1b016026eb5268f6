/*
 * Room access for the phrases table: insert, reads of a lesson's phrases, random picks that skip
 * one phrase, and setting or resetting the isLearned flag. The reads of unlearned phrases differ
 * only in ordering and limit: displayOrder, alphabetical, random, or a mode passed in by the
 * caller. Several writes also have a blocking Sync twin with the same SQL.
 */
package com.example.toka.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.toka.data.lessonimporter.model.PhraseEntity

@Dao
interface PhraseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSync(phrase: PhraseEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(phrase: PhraseEntity): Long

    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId ORDER BY displayOrder ASC")
    suspend fun getByLesson(lessonId: Long): List<PhraseEntity>

    /** orderBy is a sort order of LearningPreferences: "random", or else alphabetical. */
    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 0 ORDER BY CASE WHEN :orderBy = 'random' THEN RANDOM() ELSE phrase END LIMIT :limit")
    suspend fun getUnlearnedPhrases(lessonId: Long, orderBy: String, limit: Int): List<PhraseEntity>

    /** Невыученные фразы урока: по алфавиту (с лимитом или все), в случайном порядке или по порядку в файле урока */
    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 0 ORDER BY phrase ASC LIMIT :limit")
    suspend fun getUnlearnedPhrases(lessonId: Long, limit: Int): List<PhraseEntity>

    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 0 ORDER BY phrase ASC")
    suspend fun getUnlearnedAll(lessonId: Long): List<PhraseEntity>

    /**
     * RANDOM() reorders on every call, so two calls with the same arguments can return different
     * phrases.
     */
    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 0 ORDER BY RANDOM() LIMIT :limit")
    suspend fun getUnlearnedRandom(lessonId: Long, limit: Int): List<PhraseEntity>

    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 0 ORDER BY displayOrder ASC")
    suspend fun getUnlearnedPhrases(lessonId: Long): List<PhraseEntity>

    @Query("SELECT * FROM phrases WHERE lessonId = :lessonId AND isLearned = 1")
    suspend fun getLearnedPhrases(lessonId: Long): List<PhraseEntity>

    /**
     * Returns up to limit random phrases of the lesson other than excludePhraseId, learned or not;
     * a smaller lesson yields fewer rows.
     */
    @Query("""
        SELECT * FROM phrases
        WHERE lessonId = :lessonId AND id != :excludePhraseId
        ORDER BY RANDOM() LIMIT :limit
    """)
    suspend fun getRandomPhrases(lessonId: Long, excludePhraseId: Long, limit: Int): List<PhraseEntity>

    /**
     * Room binds the Boolean as 1 or 0, matching the isLearned = 0 and = 1 tests in the queries
     * above.
     */
    @Query("UPDATE phrases SET isLearned = :isLearned WHERE id = :phraseId")
    fun updateLearnedStatusSync(phraseId: Long, isLearned: Boolean)

    @Query("UPDATE phrases SET isLearned = :isLearned WHERE id = :phraseId")
    suspend fun updateLearnedStatus(phraseId: Long, isLearned: Boolean)

    /**
     * Clears progress for every phrase of the lesson in one statement, while the phrases
     * themselves remain.
     */
    @Query("UPDATE phrases SET isLearned = 0 WHERE lessonId = :lessonId")
    suspend fun resetAllLearnedStatus(lessonId: Long)

    @Query("DELETE FROM phrases WHERE lessonId = :lessonId")
    fun deletePhrasesByLessonSync(lessonId: Long)

    @Query("DELETE FROM phrases WHERE lessonId = :lessonId")
    suspend fun deleteByLesson(lessonId: Long)
}
