/*
 * Header fields of a lesson; LessonParser trims every string field and only builds this when
 * version is at least 1.
 */
package com.example.toka.data.lessonimporter.parser

data class LessonMeta(
    val appName:     String,
    val course:      String,
    val lessonTitle: String,
    val lessonId:    String,
    val version:     Int,
    val language:    String,
    val author:      String,
    val description: String
)
