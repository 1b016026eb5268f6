/*
 * Parse outcome: either the lesson data or one error message.
 */
package com.example.toka.data.lessonimporter.parser

sealed class ParseResult {
    data class Success(val data: LessonData) : ParseResult()
    data class Error(val message: String)    : ParseResult()
}
