/*
 * Mirrors the normal-speed helper but passes rate 0.4 and sets isSlow true, so the UI can tell the
 * speeds apart; isSpeaking is cleared once speak returns.
 */
package com.example.toka.data.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.tts.TtsManager

suspend fun speakPhraseAtSlowSpeed(
    ttsManager: TtsManager,
    phrase: PhraseEntity,
    courseLanguage: String,
    courseId: Long,
    context: Context,
    isSpeaking: MutableState<Boolean>,
    isSlow: MutableState<Boolean>
) {
    isSpeaking.value = true
    isSlow.value = true
    val result = ttsManager.speak(phrase.phrase, courseLanguage, courseId, 0.4f)
    isSpeaking.value = false
    // Other failures are dropped; a missing language opens the TTS install intent from the given
    // context.
    if (result.isFailure && result.exceptionOrNull() is TtsManager.LanguageUnavailableException) {
        context.startActivity(ttsManager.createInstallIntent())
    }
}
