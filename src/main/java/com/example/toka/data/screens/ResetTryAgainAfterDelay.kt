/*
 * Hides the try-again flag two seconds after the call, suspending meanwhile.
 */
package com.example.toka.data.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun resetTryAgainAfterDelay(showTryAgain: MutableState<Boolean>) {
    delay(2000)
    showTryAgain.value = false
}
