package com.example.toka.data.dao

/** Курс + количество уроков */
data class CourseWithStats(
    val id: Long,
    val name: String,
    val author: String,
    val language: String,
    val lessonCount: Int,
)
