/*
 * Pairs a parsed lesson with the archive image names its phrases use.
 */
package com.example.toka.data.lessonimporter

import com.example.toka.data.lessonimporter.parser.LessonData

data class ParsedLessonWithAssets(
    val lessonData: LessonData,
    val imageFileNames: Set<String>
)
