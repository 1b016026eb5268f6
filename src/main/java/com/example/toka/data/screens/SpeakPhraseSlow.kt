/*
 * Speaks a phrase at a reduced rate and sets the slow flag so the UI knows which playback is
 * running.
 */
package com.example.toka.data.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.tts.TtsManager

suspend fun speakPhraseSlow(
    ttsManager: TtsManager,
    phrase: PhraseEntity,
    courseLanguage: String,
    courseId: Long,
    context: Context,
    isSpeaking: MutableState<Boolean>,
    isSlow: MutableState<Boolean>
) {
    // Both flags are set before the suspending speak call, so they hold while speech runs.
    isSpeaking.value = true
    isSlow.value = true

    // Reduced speech rate for slow playback
    val result = ttsManager.speak(
        phrase.phrase,
        courseLanguage,
        courseId,
        0.4f
    )

    // Only isSpeaking is reset here; isSlow stays true after playback, and speakPhraseNormal sets
    // it back to false.
    isSpeaking.value = false

    // Offer to install the voice data when the language is missing
    if (result.isFailure) {
        val error = result.exceptionOrNull()
        if (error is TtsManager.LanguageUnavailableException) {
            context.startActivity(ttsManager.createInstallIntent())
        }
    }
}
