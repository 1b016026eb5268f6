/*
 * Exercises phrase study, flashcards and writing on a six-phrase German lesson whose Apple phrase
 * has a real PNG. It also calls the DAO queries and answer checking behind these modes directly.
 * UI steps start from openModes. Speech is checked on Robolectric's TextToSpeech shadow, and
 * settings are read back through LearningPreferences. The file order is not alphabetical, so the
 * queries' sort orders can be told apart from file order.
 */
package com.example.toka

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.toka.data.preferences.LearningPreferences
import com.example.toka.data.tts.TtsManager
import com.example.toka.data.utils.AnswerChecker
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The phrase list, flashcards and writing modes on a lesson of six phrases. */
class StudyTest : AppTest() {
    override fun seed() {
        // language = de gives the course German speech; apple.png is the image that belongs to
        // Apple.
        val phrases = listOf("Zebra :: Зебра", "Apple :: Яблоко :: apple.png", "Mango :: Манго", "Banana :: Банан",
            "Cherry :: Вишня", "Grape :: Виноград")
        import(zipOf("lesson_1.txt" to lesson(1, "Фрукты", phrases, language = "de"), "apple.png" to PNG))
    }

    private fun open(mode: String) {
        openModes("Тестовый курс", "Фрукты")
        click(mode)
    }

    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun choose(menu: String, option: String) {
        click(menu, substring = true)
        click(option)
    }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun phraseListShowsOrdersMarksAndSpeaks() {
        open("1. Изучение фраз")
        waitFor("Apple")
        assertShown("Выучено: 0 / 6")
        // Zebra, last alphabetically, is not shown until 'Все' is chosen below.
        assertTrue(absent("Zebra"))
        click("☆")
        waitFor("Выучено: 1 / 6")
        // The first star marks Apple, the top phrase, which then leaves the list.
        assertTrue(absent("Apple"))

        // The engine reports ready and has German voice data, as a device would.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // German must be marked available, and onInit fired by hand, before speech counts as
        // ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale("de"))
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        click("🔊")
        // Banana is at the top once Apple has left.
        compose.waitUntil(5_000) { shadowOf(tts).lastSpokenText == "Banana" }
        assertEquals("de", shadowOf(tts).currentLanguage.language)
        // The speech rate is read from the engine's params bundle: 100 at normal speed, then 40
        // after the snail button.
        assertEquals(100, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate"))
        click("🐌")
        compose.waitUntil(5_000) { ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate") == 40 }
        val courseId = offMain { runBlocking { db.courseDao().getAll().single().id } }
        // The chosen speech language is saved per course id.
        compose.waitUntil(5_000) { LearningPreferences.getTtsLanguage(context, courseId) == "de" }
        // A phrase spoken while another still plays: both callers get their answer.
        val manager = TtsManager.getInstance(context)
        // Unconfined starts both speak calls on this thread at once; idling the main looper lets
        // the engine finish them.
        val calls = listOf("Cherry", "Grape").map { CoroutineScope(Dispatchers.Unconfined).async { manager.speak(it, "de", courseId) } }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.all { it.isCompleted })
        assertTrue(runBlocking { calls[1].await() }.isSuccess)

        // Two stars tapped at once: both phrases leave the list.
        tapAtOnce(compose.onAllNodesWithText("☆").fetchSemanticsNodes().take(2))
        // Three of six are now learned, and Grape shows because Banana and Cherry have left.
        waitFor("Выучено: 3 / 6")
        waitFor("Grape")
        assertTrue(absent("Banana") && absent("Cherry"))

        // 'Все' lifts the limit, which is stored as -1. Zebra may need scrolling into view before
        // it is composed, so the scroll is retried until it finds it.
        choose("Сколько", "Все")
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Zebra")) }.isSuccess
        }
        assertEquals(-1, LearningPreferences.getLimit(context))
        choose("Порядок", "Случайно")
        assertEquals("random", LearningPreferences.getSortOrder(context))
        // The three phrases left are learned one star at a time, whatever the random order shows
        // first.
        for (learned in 4..6) {
            click("☆")
            waitFor("Выучено: $learned / 6")
        }
        waitFor("Все фразы выучены! 👏")
    }

    @Test
    fun flashcardsFlipWrapTurnAndMark() {
        open("2. Флеш-карточки")
        waitFor("Apple")
        assertShown("Переведите")
        // Apple's front shows its picture; once the card is flipped to the translation, the image
        // is gone.
        assertFalse(compose.onAllNodesWithContentDescription("Изображение к фразе").fetchSemanticsNodes().isEmpty())
        click("Apple", substring = true)
        waitFor("Яблоко")
        assertShown("Это перевод")
        assertTrue(compose.onAllNodesWithContentDescription("Изображение к фразе").fetchSemanticsNodes().isEmpty())

        // Right from Apple gives Banana. Left goes back to Apple, and left again wraps from the
        // first card to Mango.
        click("Вправо →")
        waitFor("Banana")
        click("← Влево")
        waitFor("Apple")
        click("← Влево")
        waitFor("Mango")

        // Switching the front side to translations shows Манго and stores 'translation'.
        choose("Изучаем:", "Переводы")
        waitFor("Манго")
        assertEquals("translation", LearningPreferences.getFrontSideMode(context))
        click("☆")
        waitFor("Выучено: 1 / 6")
    }

    @Test
    fun writingChecksTheTypedPhraseAndGivesHints() {
        open("4. Написание")
        waitFor("Яблоко")
        assertShown("Правильный ответ:")
        // 'Aple' lacks a letter and is refused; 'apple!' is accepted, so case and trailing
        // punctuation are ignored.
        type("Aple")
        click("Проверить")
        waitFor("Попробуйте ещё раз")
        type("apple!")
        click("Проверить")
        // Two taps on Далее in one frame advance only once: one phrase is learned and the next
        // prompt is Банан.
        tapAtOnce(List(2) { waitFor("Далее").fetchSemanticsNode() })
        waitFor("Выучено: 1 / 6")
        waitFor("Банан")

        // The harder level hides the right answer; a partial answer plus the hint button shows a
        // hint.
        choose("Сложность", "посложнее")
        waitFor("посложнее")
        assertTrue(absent("Правильный ответ:"))
        type("B")
        click("Подсказка")
        waitFor("Подсказка:")
    }

    @Test
    fun unlearnedQueriesKeepOrderAndLimit() = offMain {
        runBlocking {
            val dao = db.phraseDao()
            val lessonId = db.lessonDao().getAll().single().id
            // With a limit of 2, both the default and the 'alphabet' order give Apple and Banana.
            // Without a limit, the first three come in file order.
            assertEquals(listOf("Apple", "Banana"), dao.getUnlearnedPhrases(lessonId, 2).map { it.phrase })
            assertEquals(listOf("Apple", "Banana"), dao.getUnlearnedPhrases(lessonId, "alphabet", 2).map { it.phrase })
            assertEquals(listOf("Zebra", "Apple", "Mango"), dao.getUnlearnedPhrases(lessonId).take(3).map { it.phrase })
            // getUnlearnedAll returns Apple first. Once Apple is learned it drops out, and the
            // rest stay in alphabetical order.
            dao.updateLearnedStatus(dao.getUnlearnedAll(lessonId).first().id, true)
            assertEquals(listOf("Banana", "Cherry", "Grape", "Mango", "Zebra"), dao.getUnlearnedAll(lessonId).map { it.phrase })
            // Random picks three distinct unlearned phrases, and never the learned Apple.
            val random = dao.getUnlearnedRandom(lessonId, 3).map { it.phrase }
            assertEquals(3, random.toSet().size)
            assertFalse("Apple" in random)
        }
    }

    @Test
    fun answersAreComparedWithoutCasePunctuationOrExtraSpaces() {
        // Case, extra spaces and punctuation are ignored, but a missing word still fails.
        assertTrue(AnswerChecker.checkNormalized("  how ARE you?? ", "How are you?"))
        assertTrue(AnswerChecker.checkNormalized("Ёлка, привет!", "ёлка привет"))
        assertFalse(AnswerChecker.checkNormalized("how are", "How are you?"))
    }
}

/** A small PNG, as a lesson's image. */
val PNG: ByteArray = java.io.ByteArrayOutputStream().also {
    // A blank 4 by 4 RGB image written by ImageIO, so the bytes form a valid PNG file.
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
