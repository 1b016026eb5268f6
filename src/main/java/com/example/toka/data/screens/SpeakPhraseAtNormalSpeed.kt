/*
 * Speaks a phrase at normal rate (1.0) through the TTS manager, setting isSpeaking while the
 * suspend call runs and marking isSlow false so Compose UI can show which playback is active.
 */
package com.example.toka.data.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.tts.TtsManager

suspend fun speakPhraseAtNormalSpeed(
    ttsManager: TtsManager,
    phrase: PhraseEntity,
    courseLanguage: String,
    courseId: Long,
    context: Context,
    isSpeaking: MutableState<Boolean>,
    isSlow: MutableState<Boolean>
) {
    isSpeaking.value = true
    isSlow.value = false
    val result = ttsManager.speak(phrase.phrase, courseLanguage, courseId, 1.0f)
    isSpeaking.value = false
    // Only a LanguageUnavailableException opens the voice-data install screen; any other failure
    // is ignored.
    if (result.isFailure && result.exceptionOrNull() is TtsManager.LanguageUnavailableException) {
        context.startActivity(ttsManager.createInstallIntent())
    }
}
