/*
 * Compares a learner's answer with the correct one, either exactly or after both pass through the
 * same normalization, so case, punctuation and spacing differences are ignored.
 */
package com.example.toka.data.utils

import java.util.Locale

object AnswerChecker {

    fun checkExact(userAnswer: String, correctAnswer: String): Boolean {
        return userAnswer == correctAnswer
    }

    fun checkNormalized(userAnswer: String, correctAnswer: String): Boolean {
        val normalizedUser = normalize(userAnswer)
        val normalizedCorrect = normalize(correctAnswer)
        return normalizedUser == normalizedCorrect
    }

    private fun normalize(text: String): String {
        // Example: " Hello,  World! " becomes "hello world"; letters outside a–z and Cyrillic,
        // such as é, are dropped too.
        return text.lowercase()
            .replace(Regex("[^a-zа-яё0-9\\s]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
