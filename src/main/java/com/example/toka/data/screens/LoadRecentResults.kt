/*
 * Fetches a lesson's recent test results from the DAO, passing a fixed count of 5.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.TestResultEntity

suspend fun loadRecentResults(db: AppDatabase, lessonId: Long): List<TestResultEntity> {
    return db.testResultDao().getRecentResults(lessonId, 5)
}
