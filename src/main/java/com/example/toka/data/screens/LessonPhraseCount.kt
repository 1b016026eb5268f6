/*
 * Counts a lesson's phrases by loading them all and taking the list size.
 */
package com.example.toka.data.screens

import com.example.toka.data.db.AppDatabase

suspend fun countLessonPhrases(db: AppDatabase, lessonId: Long): Int {
    return db.phraseDao().getByLesson(lessonId).size
}
