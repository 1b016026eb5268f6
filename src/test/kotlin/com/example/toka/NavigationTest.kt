/*
 * Walks the screens that lead to a lesson and checks every way back, then recreates the activity
 * to see which screen returns as the data behind it is removed. The seed puts lesson_2 before
 * lesson_1 in the ZIP, so the list order can be told apart from file order.
 */
package com.example.toka

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lessons, mode selection, the lesson screens' ways back, and the last screen restored. */
class NavigationTest : AppTest() {
    override fun seed() {
        import(zipOf(
            "lesson_2.txt" to lesson(2, "Второй урок", listOf("Cat :: Кошка")),
            "lesson_1.txt" to lesson(1, "Первый урок", listOf("Hello :: Привет", "Bye :: Пока"))
        ))
    }

    /**
     * Top edge of the node in root coordinates, used to compare positions in the list.
     */
    private fun top(text: String) = waitFor(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun lessonsAreListedInOrderAndLeadToModes() {
        click("Тестовый курс")
        // Lesson 1 is listed above lesson 2 even though the ZIP holds lesson_2 first.
        assertTrue(top("Первый урок") < top("Второй урок"))
        assertShown("Описание Первый урок")
        assertShown("Выучено: 0 / 2")
        click("Первый урок")
        waitFor("Выберите режим разучивания:")
        click("?")
        waitFor("Как пользоваться режимами")
        click("OK")
        click("Уроки")
        waitFor("Второй урок")
        click("Курсы")
        waitFor("Ваши курсы")
    }

    @Test
    fun everyModeOpensItsScreenWhoseButtonsLeadBack() {
        val modes = listOf(
            "1. Изучение фраз" to "Озвучить фразу",
            "2. Флеш-карточки" to "Переведите",
            "3. Подстановка слов" to "Пропущенные слова",
            "4. Написание" to "Ваш ответ",
            "5. Изученные фразы" to "Выученных фраз пока нет",
            "6. Тест" to "Тест: проверка знаний по уроку",
            "7. Результат" to "Последние тесты"
        )
        openModes("Тестовый курс", "Первый урок")
        for ((mode, shown) in modes) {
            // Flashcards use icon buttons; the other modes use text buttons that lead to the same
            // three places.
            val (courses, lessons, modesButton) =
                if (mode == "2. Флеш-карточки") listOf("🏠", "📚", "🧩") else listOf("Курсы", "Уроки", "Режимы")
            // Each mode is reached three times: after going back to modes, to lessons, and to
            // courses.
            click(mode)
            waitFor(shown)
            click(modesButton)
            click(mode)
            waitFor(shown)
            click(lessons)
            click("Первый урок")
            click(mode)
            waitFor(shown)
            click(courses)
            openModes("Тестовый курс", "Первый урок")
        }
    }

    @Test
    fun theLastScreenIsRestoredWhileItsDataExists() {
        openModes("Тестовый курс", "Первый урок")
        click("1. Изучение фраз")
        waitFor("Озвучить фразу")
        // recreate rebuilds the activity as a configuration change would; the study screen comes
        // back with its phrases.
        compose.activityRule.scenario.recreate()
        waitFor("Озвучить фразу")
        assertShown("Привет")

        // Lessons are removed with raw SQL behind the app's back. On recreate the saved lesson no
        // longer exists, so the course list shows. With all tables cleared, welcome shows instead.
        offMain { db.openHelper.writableDatabase.execSQL("DELETE FROM lessons") }
        compose.activityRule.scenario.recreate()
        waitFor("Ваши курсы")
        assertTrue(compose.onAllNodesWithText("Привет").fetchSemanticsNodes().isEmpty())

        offMain { db.clearAllTables() }
        compose.activityRule.scenario.recreate()
        waitFor("Вас приветствует TOKa!")
    }
}
