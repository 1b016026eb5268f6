/*
 * Pairs a lesson's parsed header with its phrases, in file order.
 */
package com.example.toka.data.lessonimporter.parser

data class LessonData(val meta: LessonMeta, val phrases: List<LessonPhrase>)
