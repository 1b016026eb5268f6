/*
 * Feeds zip-import events to the courses screen: both an error and an imported lesson clear the
 * importing flag, and only an imported lesson refreshes courses.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.usecase.ImportLessonsFromZipUseCase

class CoursesImportCallback(private val showError: (String) -> Unit, private val isImporting: MutableState<Boolean>, private val onCoursesChanged: () -> Unit) : ImportLessonsFromZipUseCase.Callback {
    override fun onError(message: String) {
        setIsImporting(isImporting, false)
        showError("Ошибка импорта: $message")
    }

    /**
     * Info messages leave the importing flag unchanged.
     */
    override fun onInfo(message: String) {}

    override fun onLessonImported(title: String) {
        setIsImporting(isImporting, false)
        onCoursesChanged()
    }
}
