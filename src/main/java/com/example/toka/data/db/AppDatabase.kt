/*
 * Provides the app's single Room database of courses, lessons, phrases and test results, with one
 * DAO per entity type; getDatabase builds it once and returns the same object afterwards.
 */
package com.example.toka.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.example.toka.data.dao.CourseDao
import com.example.toka.data.dao.LessonDao
import com.example.toka.data.dao.PhraseDao
import com.example.toka.data.dao.TestResultDao
import com.example.toka.data.lessonimporter.model.CourseEntity
import com.example.toka.data.lessonimporter.model.LessonEntity
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.lessonimporter.model.TestResultEntity

@Database(
    entities = [CourseEntity::class, LessonEntity::class, PhraseEntity::class, TestResultEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun courseDao(): CourseDao
    abstract fun lessonDao(): LessonDao
    abstract fun phraseDao(): PhraseDao
    abstract fun testResultDao(): TestResultDao

    companion object {
        /**
         * Volatile so that the value written inside the synchronized block is seen by threads that
         * read it without taking the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock because another thread may have built the database
                // while this one waited. When the version changes with no migration,
                // fallbackToDestructiveMigration drops and recreates the tables, losing stored
                // data.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,   // Application context
                    AppDatabase::class.java,
                    "learnforeignphrases_db"      // имя файла БД в приватной папке приложения
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
