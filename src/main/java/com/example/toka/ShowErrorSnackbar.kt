/*
 * Shows a message in a long-duration snackbar and suspends until it is dismissed.
 */
package com.example.toka

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(
        message = message,
        duration = SnackbarDuration.Long,
    )
}
