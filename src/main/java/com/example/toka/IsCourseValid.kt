/*
 * Loads every course and reports whether any has the given id.
 */
package com.example.toka

import com.example.toka.data.db.AppDatabase

suspend fun isCourseValid(db: AppDatabase, courseId: Long) =
    db.courseDao().getAll().any { it.id == courseId }
