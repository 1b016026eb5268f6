/*
 * Runs the course screens end to end through MainActivity. WelcomeTest starts from the empty
 * database the base class leaves and checks what the welcome button installs. CoursesTest seeds
 * one course, feeds ZIPs through the system file picker, and checks the list, the snackbar
 * messages and deletion. Database reads go through offMain with runBlocking, because the DAO calls
 * suspend and Room refuses the main thread.
 */
package com.example.toka

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Welcome's demo course, import through the file picker, deletion. */
class WelcomeTest : AppTest() {
    @Test
    fun startImportsTheDemoCourse() {
        click("Начать")
        waitFor("Ваши курсы")
        waitFor("Английский: первые фразы")
        assertShown("Автор: TOKa")
        assertShown("Уроков: 2")
        // single() fails unless exactly one course exists, so this also checks that the demo
        // course was imported once; its id forms part of the image folder's name.
        val course = offMain { runBlocking { db.courseDao().getAll().single() } }
        assertTrue(File(context.filesDir, "courses_images/Английский_первые_фразы_${course.id}/hello.png").isFile)
    }
}

class CoursesTest : AppTest() {
    override fun seed() {
        import(zipOf("lesson_1.txt" to lesson(1, "Первый урок", listOf("Hello :: Привет"), course = "Первый курс")))
    }

    /** Taps "Загрузить курс" and answers the system file picker with [file]. */
    private fun pick(file: File) {
        click("Загрузить курс")
        val activity = compose.activity
        // Robolectric records the picker launch instead of showing it. The next activity started
        // for a result is the button's request, and receiveResult answers it with a file URI as if
        // the user had chosen that file.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals(listOf("application/zip"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun pickedZipIsImportedAndListed() {
        waitFor("Первый курс")
        pick(zipOf("lesson_1.txt" to lesson(1, "Урок", listOf("Dog :: Собака"), course = "Второй курс")))
        waitFor("Второй курс")
        assertShown("Первый курс")
    }

    @Test
    fun importErrorsReachTheSnackbarWhileGoodLessonsImport() {
        // A file named .zip that holds plain text: the snackbar must show the mapped user wording,
        // not the importer's technical message.
        pick(File(kotlin.io.path.createTempDirectory().toFile(), "broken.zip").apply { writeText("not a zip") })
        waitFor("Ошибка импорта: Файл повреждён или имеет неверный формат")
        pick(zipOf(
            "lesson_1.txt" to lesson(1, "Хороший урок", listOf("Cat :: Кошка"), course = "Третий курс"),
            "lesson_2.txt" to lesson(2, "Чужой урок", listOf("Cow :: Корова"), course = "Третий курс", app = "Other app")
        ))
        // One archive yields both the bad lesson's error and the good lesson's import. 'Уроков: 1'
        // then confirms that only lesson_1 was counted.
        waitFor("Ошибка импорта: Ошибка в файле lesson_2.txt: Курс не предназначен для этого приложения")
        waitFor("Третий курс")
        assertShown("Уроков: 1")
    }

    @Test
    fun deletingTheLastCourseRemovesItsDataAndReturnsToWelcome() {
        val course = offMain { runBlocking { db.courseDao().getAll().single() } }
        // The folder is created by hand so that deletion can be seen removing it; its name is the
        // course name with underscores, followed by the course id.
        val folder = File(context.filesDir, "courses_images/Первый_курс_${course.id}").apply { mkdirs() }
        click("✘")
        waitFor("Удалить курс?")
        click("Удалить")
        waitFor("Вас приветствует TOKa!")
        offMain {
            runBlocking {
                assertTrue(db.lessonDao().getAll().isEmpty())
                // Deleting the only course must leave the lesson, phrase and course tables empty.
                assertTrue(db.phraseDao().getByLesson(1).isEmpty() && db.courseDao().getAll().isEmpty())
            }
        }
        assertFalse(folder.exists())
    }
}
