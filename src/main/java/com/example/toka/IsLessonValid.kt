/*
 * Loads every lesson and reports whether any has the given id.
 */
package com.example.toka

import com.example.toka.data.db.AppDatabase

suspend fun isLessonValid(db: AppDatabase, lessonId: Long) =
    db.lessonDao().getAll().any { it.id == lessonId }
