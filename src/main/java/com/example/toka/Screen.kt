/*
 * Defines the closed set of screen destinations, each carrying the course and lesson ids and names
 * it needs.
 */
package com.example.toka

/**
 * Being sealed, all subtypes are declared here, so a when over Screen can be exhaustive without
 * else.
 */
sealed class Screen {
    object Welcome : Screen()
    /**
     * As a data class, Courses(1) and Courses(2) compare unequal though they carry nothing else.
     */
    data class Courses(val refreshTrigger: Int) : Screen()
    data class Lessons(val courseId: Long, val courseName: String) : Screen()
    /**
     * Only Flashcards, WordSubstitution and PhraseList also carry courseLanguage.
     */
    data class Flashcards(
        val courseId: Long,
        val courseName: String,
        val lessonId: Long,
        val lessonTitle: String,
        val courseLanguage: String
    ) : Screen()
    data class ModeSelection(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String) : Screen()
    data class Writing(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String) : Screen()
    data class Test(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String) : Screen()
    data class WordSubstitution(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String, val courseLanguage: String) : Screen()
    data class Result(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String) : Screen()
    data class LearnedPhrases(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String) : Screen()
    data class PhraseList(val courseId: Long, val courseName: String, val lessonId: Long, val lessonTitle: String, val courseLanguage: String) : Screen()
}
