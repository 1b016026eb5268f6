/*
 * One phrase line: text, translation and an optional image file name.
 */
package com.example.toka.data.lessonimporter.parser

data class LessonPhrase(
    val phrase:        String,
    val translation:   String,
    val imageFileName: String? = null
)
