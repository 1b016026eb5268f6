/*
 * Loads every course and reports true when at least one exists.
 */
package com.example.toka

import com.example.toka.data.db.AppDatabase

suspend fun hasCourses(db: AppDatabase) = db.courseDao().getAll().isNotEmpty()
