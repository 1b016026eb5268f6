package com.example.toka.data.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.toka.data.dao.CourseWithStats

class CoursesItemContent(private val items: List<CourseWithStats>, private val onCourseClick: (Long, String) -> Unit, private val courseToDelete: MutableState<CourseWithStats?>) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A click reports id and name. A tap on ✘ only marks the course in courseToDelete and
        // does not delete it.
        val courseWithStats = items[index]
        CourseItem(
            course = courseWithStats,
            onCourseClick = { onCourseClick(courseWithStats.id, courseWithStats.name) },
            onDeleteClick = { setCourseToDelete(courseToDelete, courseWithStats) }
        )
    }
}
