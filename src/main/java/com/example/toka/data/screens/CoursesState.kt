package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import com.example.toka.data.dao.CourseWithStats

/**
 * Marks the course that the delete dialog asks about; null closes the dialog.
 */
fun setCourseToDelete(courseToDelete: MutableState<CourseWithStats?>, course: CourseWithStats?) {
    courseToDelete.value = course
}

/**
 * While true, the import button is disabled and the progress overlay is shown.
 */
fun setIsImporting(isImporting: MutableState<Boolean>, value: Boolean) {
    isImporting.value = value
}
