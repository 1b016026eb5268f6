@file:JvmName("ImportLessonsFromZipUseCaseKt")

package com.example.toka.data.usecase

/**
 * Log tag for the lesson import code in this file.
 */
private const val TAG = "ImportLessonsUseCase"
