package com.example.toka.data.tts

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.example.toka.data.preferences.LearningPreferences
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "TtsManager"

/**
 * Менеджер для работы с нативным Text-to-Speech в Android.
 * Поддерживает произношение текста на любом языке, если для него установлены голосовые данные.
 */
class TtsManager private constructor(context: Context) : DefaultLifecycleObserver {

    companion object {
        @Volatile
        private var instance: TtsManager? = null

        fun getInstance(context: Context): TtsManager {
            return instance ?: synchronized(this) {
                // Holding the application context keeps the singleton from retaining an Activity.
                instance ?: TtsManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private var isInitialized = false
    private val context: Context = context.applicationContext

    private val availableLocales = mutableSetOf<Locale>()
    private var lastUsedLocale: Locale? = null
    // The caller whose utterance is playing; whoever takes it out of here resumes it, once.
    private val pendingSpeech = AtomicReference<Continuation<Result<Unit>>?>(null)

    /**
     * Initialization is asynchronous, and speak fails with IllegalStateException until this
     * callback reports SUCCESS.
     */
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) {
            isInitialized = true
            Log.d(TAG, "TTS инициализирован")

            tts.language?.let { currentLocale ->
                tts.language = currentLocale
            }
        } else {
            Log.e(TAG, "Ошибка инициализации TTS: $status")
            isInitialized = false
        }
    }

    suspend fun speak(
        text: String,
        languageCode: String,
        courseId: Long,
        speed: Float = 1.0f
    ): Result<Unit> = suspendCoroutine { continuation ->
        if (!isInitialized) {
            continuation.resume(Result.failure(IllegalStateException("TTS не инициализирован")))
            return@suspendCoroutine
        }

        val locale = parseLanguageCode(languageCode)
        lastUsedLocale = locale

        val availability = tts.isLanguageAvailable(locale)

        // Missing voice data or an unsupported language fails with LanguageUnavailableException,
        // and createInstallIntent offers the data download.
        val isAvailable = when (availability) {
            TextToSpeech.LANG_AVAILABLE,
            TextToSpeech.LANG_COUNTRY_AVAILABLE,
            TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> true
            else -> false
        }

        if (!isAvailable) {
            continuation.resume(Result.failure(LanguageUnavailableException(languageCode)))
            return@suspendCoroutine
        }

        availableLocales.add(locale)
        // Rate and language are engine-wide and carry over into later calls, with 1.0 as normal
        // speed.
        tts.setSpeechRate(speed)
        tts.language = locale

        val currentUtteranceId = UUID.randomUUID().toString()
        // QUEUE_FLUSH below cuts off an utterance still playing, and its callbacks would reach
        // only the listener that replaces its own, so its caller is released here.
        pendingSpeech.getAndSet(continuation)?.resume(Result.failure(RuntimeException("Озвучка прервана")))
        // Each call replaces the engine-wide listener. Callbacks of other utterances, or for a
        // caller already released, are ignored: this is true once, for this call's own utterance.
        fun takesCaller(id: String?) = id == currentUtteranceId && pendingSpeech.compareAndSet(continuation, null)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
            }

            override fun onDone(utteranceId: String?) {
                if (!takesCaller(utteranceId)) return
                // Detaching before resuming keeps later engine callbacks from reaching this
                // continuation again.
                tts.setOnUtteranceProgressListener(null)

                // Сохраняем язык для конкретного курса
                LearningPreferences.setTtsLanguage(context, courseId, languageCode)

                continuation.resume(Result.success(Unit))
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?, errorCode: Int) {
                if (!takesCaller(utteranceId)) return
                tts.setOnUtteranceProgressListener(null)
                continuation.resume(Result.failure(RuntimeException("Ошибка TTS: $errorCode")))
            }

            override fun onError(utteranceId: String?) {
                if (!takesCaller(utteranceId)) return
                tts.setOnUtteranceProgressListener(null)
                continuation.resume(Result.failure(RuntimeException("Ошибка TTS")))
            }

            // The engine stopped or flushed this utterance before it ended.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                if (!takesCaller(utteranceId)) return
                tts.setOnUtteranceProgressListener(null)
                continuation.resume(Result.failure(RuntimeException("Озвучка прервана")))
            }
        })

        // QUEUE_FLUSH drops anything still playing or queued, and the utterance ID is what makes
        // the listener callbacks fire.
        val result = tts.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            null,
            currentUtteranceId
        )

        // When queueing fails, no progress callback follows, so the continuation is resumed here
        // instead.
        if (result == TextToSpeech.ERROR && takesCaller(currentUtteranceId)) {
            tts.setOnUtteranceProgressListener(null)
            continuation.resume(Result.failure(RuntimeException("Ошибка очереди TTS")))
        }
    }

    fun createInstallIntent(): Intent {
        return Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        tts.shutdown()
        // A shut-down engine cannot speak again, so the next activity gets a new manager.
        instance = null
        Log.d(TAG, "TTS остановлен")
    }

    /**
     * Only the first two hyphen parts are kept: "pt-BR" gives pt/BR, "de" gives de, and "eng" or
     * "" gives en.
     */
    private fun parseLanguageCode(code: String): Locale {
        return when {
            code.contains("-") -> {
                val parts = code.split("-")
                Locale(parts[0], if (parts.size > 1) parts[1] else "US")
            }
            code.length == 2 -> Locale(code)
            else -> Locale("en")
        }
    }

    class LanguageUnavailableException(val languageCode: String) :
        Exception("Голосовые данные для $languageCode недоступны")
}
