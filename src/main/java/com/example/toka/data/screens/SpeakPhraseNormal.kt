/*
 * Speaks a phrase at normal rate, keeping the Compose flags for speaking and slow mode current.
 */
package com.example.toka.data.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.tts.TtsManager

suspend fun speakPhraseNormal(
    ttsManager: TtsManager,
    phrase: PhraseEntity,
    courseLanguage: String,
    courseId: Long,
    context: Context,
    isSpeaking: MutableState<Boolean>,
    isSlow: MutableState<Boolean>
) {
    isSpeaking.value = true
    // Cleared so the UI can tell this playback apart from slow playback.
    isSlow.value = false

    val result = ttsManager.speak(
        phrase.phrase,
        courseLanguage,
        courseId,
        1.0f
    )

    // Reset once speak returns, whether it succeeded or failed.
    isSpeaking.value = false

    // Offer to install the voice data when the language is missing
    if (result.isFailure) {
        val error = result.exceptionOrNull()
        // Other failure types are dropped without any notice to the user.
        if (error is TtsManager.LanguageUnavailableException) {
            context.startActivity(ttsManager.createInstallIntent())
        }
    }
}
