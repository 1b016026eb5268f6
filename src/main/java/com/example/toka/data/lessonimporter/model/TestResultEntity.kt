package com.example.toka.data.lessonimporter.model

/**
 * correctCount is out of questionCount, so 7 right of 10 stores 10 and 7.
 */
data class TestResultEntity(
    val id: Long = 0,
    val lessonId: Long,            // к какому уроку относится тест
    val timestamp: Long,           // когда пройден
    val questionCount: Int,        // сколько фраз тестировалось
    val correctCount: Int,         // из них сколько угадано
    val frontSideMode: String
)
