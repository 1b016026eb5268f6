/*
 * Shows a long snackbar with a Russian load-error text and the exception message, suspending until
 * it is dismissed.
 */
package com.example.toka

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showLoadError(state: SnackbarHostState, e: Exception) {
    state.showSnackbar("Ошибка загрузки данных: ${e.message}", duration = SnackbarDuration.Long)
}
