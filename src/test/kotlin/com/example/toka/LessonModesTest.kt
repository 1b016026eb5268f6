/*
 * Drives three lesson modes through the UI on a seeded lesson of two phrases, and calls the pure
 * helpers behind them directly. UI tests start at the mode selection through openModes and read
 * progress from the 'Выучено' counters, which follow the database. The helper tests pass
 * makeWordGaps a seeded Random so the gap positions repeat. buildTestQuestion and
 * learnedPercentage get fixed inputs.
 */
package com.example.toka

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.screens.buildTestQuestion
import com.example.toka.data.screens.learnedPercentage
import com.example.toka.data.screens.makeWordGaps
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Word substitution, learned phrases, test and result on a lesson of two phrases. */
class LessonModesTest : AppTest() {
    override fun seed() {
        import(zipOf("lesson_1.txt" to lesson(1, "Урок", listOf("Good morning :: Доброе утро", "Thank you :: Спасибо"))))
    }

    /**
     * Joins the node's text parts with spaces, so a substring match on the gap marker returns the
     * whole sentence as shown.
     */
    private fun textOf(text: String) =
        waitFor(text, substring = true).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.joinToString(" ")

    /**
     * Replaces the answer field's whole content, so each attempt starts from an empty field.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun wordSubstitutionAsksForTheMissingWord() {
        openModes("Тестовый курс", "Урок")
        click("3. Подстановка слов")
        waitFor("Выучено: 0 / 2")
        val shown = textOf("_____")
        // The phrase is picked at random, so it is found as the one that shares a shown word, and
        // the missing word is its only word not shown. Example: 'Good morning' shown as '_____
        // morning' gives missing 'Good'.
        val phrase = listOf("Good morning", "Thank you").single { it.split(" ").any { word -> word in shown.split(" ") } }
        val missing = phrase.split(" ").single { it !in shown.split(" ") }
        type("wrong")
        click("Проверить")
        waitFor("Попробуйте ещё раз")
        type(missing)
        click("Проверить")
        click("Далее")
        waitFor("Выучено: 1 / 2")
    }

    @Test
    fun learnedPhrasesGoBackToStudyOneOrAll() {
        openModes("Тестовый курс", "Урок")
        click("1. Изучение фраз")
        // Each star marks the current top phrase as learned, so two taps learn both phrases.
        click("☆")
        waitFor("Выучено: 1 / 2")
        click("☆")
        waitFor("Выучено: 2 / 2")
        click("Режимы")
        click("5. Изученные фразы")
        waitFor("Good morning")
        assertShown("Спасибо")
        // Tapping a learned phrase returns it to study; the wait confirms it has left this list
        // and is back among the unlearned.
        click("Good morning", substring = true)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Good morning").fetchSemanticsNodes().isEmpty() }
        click("Режимы")
        click("1. Изучение фраз")
        waitFor("Good morning")
        assertShown("Выучено: 1 / 2")
        click("Режимы")
        click("5. Изученные фразы")
        click("Вернуть все в изучение")
        waitFor("Выученных фраз пока нет")
    }

    @Test
    fun testIsScoredSavedAndShownInResult() {
        val answers = mapOf("Good morning" to "Доброе утро", "Thank you" to "Спасибо")
        openModes("Тестовый курс", "Урок")
        click("6. Тест")
        // The question's phrase is random, so it is found on screen. One right answer and one
        // wrong one, the other phrase's translation, make the expected score 1 of 2.
        for (right in listOf(true, false)) {
            waitFor("Вопрос", substring = true)
            val question = answers.keys.single { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            click(if (right) answers.getValue(question) else answers.values.first { it != answers[question] })
            waitFor(if (right) "Верно!" else "Неверно. Правильный ответ: ${answers[question]}")
            click("Далее")
        }
        waitFor("Результат: 1 из 2")
        click("Режимы")
        click("7. Результат")
        waitFor("1 из 2 (Фразы)", substring = true)
        // Answering test questions does not mark phrases learned, so the count stays 0 of 2 and
        // the percentage stays 0%.
        assertShown("Выучено: 0 из 2 фраз")
        assertShown("(0%)")
    }

    @Test
    fun gapsLeaveOneWordOnEasyAndSeveralOnMedium() {
        // Random(1) and Random(2) fix the choice. Easy hides one word and reports it. Medium hides
        // two words and reports them in sentence order, joined by a space.
        val easy = makeWordGaps("one two three four", "easy", Random(1))
        assertEquals(1, easy.shown.split(" ").count { it == "_____" })
        assertTrue(easy.missing in "one two three four".split(" "))
        val medium = makeWordGaps("one two three four", "medium", Random(2))
        val gaps = medium.shown.split(" ").withIndex().filter { it.value == "_____" }.map { it.index }
        assertEquals(2, gaps.size)
        assertEquals(gaps.joinToString(" ") { "one two three four".split(" ")[it] }, medium.missing)
    }

    @Test
    fun testChoicesHoldTheRightAnswerAndPercentageSurvivesNoPhrases() {
        val phrase = PhraseEntity(id = 1, lessonId = 1, phrase = "Hello", translation = "Привет")
        val others = listOf(PhraseEntity(id = 2, lessonId = 1, phrase = "Bye", translation = "Пока"))
        // With 'translation', the translation is the question and the phrases are the choices.
        // With 'phrase', the answer is the translation.
        val question = buildTestQuestion(phrase, others, "translation")
        assertEquals("Привет", question.question)
        assertEquals(setOf("Hello", "Bye"), question.choices.toSet())
        assertEquals("Привет", buildTestQuestion(phrase, others, "phrase").answer)
        // 0 of 0 gives 0 instead of dividing by zero. 1 of 3 gives 33, so the fraction is cut
        // down, not rounded.
        assertEquals(0, learnedPercentage(0, 0))
        assertEquals(33, learnedPercentage(1, 3))
    }
}
