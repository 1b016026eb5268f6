/*
 * Checks the import's building blocks without an activity: LessonParser on header-and-phrases
 * text, ZipLessonImporter on archives built on the fly, and mapTechnicalErrorToUserMessage, which
 * turns the importer's messages into the wording users see. The importer reports through a
 * callback, and importZip flattens each outcome to one string so every case is a single equality
 * check. LessonVersionTest then goes through the app's import twice with the same lesson id to
 * check the version rule against the stored rows.
 */
package com.example.toka

import com.example.toka.data.lessonimporter.ParsedLessonWithAssets
import com.example.toka.data.lessonimporter.ZipLessonImporter
import com.example.toka.data.lessonimporter.parser.LessonParser
import com.example.toka.data.lessonimporter.parser.LessonPhrase
import com.example.toka.data.lessonimporter.parser.ParseResult
import com.example.toka.data.usecase.ImportLessonsFromZipUseCase.mapTechnicalErrorToUserMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the import rests on: the lesson parser, the ZIP checks and their user messages. */
class ImportRulesTest {
    /**
     * Three phrase lines: one with an image name, one without, and one with no '::' separator. The
     * expected list below shows that the parser drops the last one rather than failing.
     */
    private val good = lesson(1, "Урок", listOf("Hello :: Привет :: hello.png", "Bye :: Пока", "broken line"))

    /**
     * The cast throws if the parser succeeds, so every call to this helper also asserts that the
     * text is refused.
     */
    private fun error(text: String) = (LessonParser.parse(text) as ParseResult.Error).message

    @Test
    fun parserReadsHeaderAndPhrasesAndNamesTheFirstFault() {
        val data = (LessonParser.parse(good) as ParseResult.Success).data
        assertEquals("Тестовый курс", data.meta.course)
        assertEquals(listOf(LessonPhrase("Hello", "Привет", "hello.png"), LessonPhrase("Bye", "Пока")), data.phrases)

        // Each case breaks one header rule of good and expects the parser's first fault: no '---'
        // line, a missing app field, a foreign app, an empty title, a non-integer version, and a
        // version of 0.
        assertEquals("Файл не содержит разделителя '---'", error("app = Learn Foreign Phrases"))
        assertEquals("Поле 'приложение' отсутствует", error(good.replace("app = Learn Foreign Phrases", "")))
        assertEquals("Курс не предназначен для этого приложения", error(lesson(1, "Урок", emptyList(), app = "Other")))
        assertEquals("Поле 'название урока' пустое", error(good.replace("lesson-title = Урок", "lesson-title =")))
        assertEquals("Номер версии не является целым числом", error(good.replace("version = 1", "version = 1.5")))
        assertEquals("Номер версии должен быть ≥ 1", error(good.replace("version = 1", "version = 0")))
    }

    /** Runs the ZIP importer and returns its one error, or the titles parsed and the lesson errors. */
    private fun importZip(file: File): String {
        // The result is read as soon as importZip returns, so these checks hold only if the
        // callback has already been called by then.
        var outcome = ""
        ZipLessonImporter.importZip(file, kotlin.io.path.createTempDirectory().toFile(), object : ZipLessonImporter.Callback {
            override fun onAllLessonsParsed(zipFile: ZipFile, allParsed: List<ParsedLessonWithAssets>, errors: List<String>) {
                // Example: one parsed lesson 'Урок' with no images plus one error gives 'Урок [];
                // Ошибка в файле …'. Image names print in Kotlin's [a, b] list form.
                outcome = (allParsed.map { it.lessonData.meta.lessonTitle + " " + it.imageFileNames } + errors).joinToString("; ")
            }
            override fun onError(message: String) { outcome = message }
            override fun onInfo(message: String) {}
        })
        return outcome
    }

    @Test
    fun zipChecksRejectBadArchivesInTheUsersWords() {
        // Each archive is paired with the importer's message: wrong extension, empty file,
        // unreadable bytes, a hidden name, a '__' name, the same file name in two folders, a
        // disallowed extension, and no .txt lesson.
        val cases = mapOf(
            File.createTempFile("course", ".txt") to "Это не zip-файл",
            File.createTempFile("empty", ".zip") to "Файл не найден или пустой",
            File.createTempFile("junk", ".zip").apply { writeText("junk") } to "ZIP-файл повреждён",
            zipOf("lesson_1.txt" to good, ".DS_Store" to "x") to "Недопустимый файл в ZIP: .DS_Store",
            zipOf("lesson_1.txt" to good, "__x.png" to "x") to "Недопустимый файл в ZIP: __x.png",
            zipOf("a/lesson_1.txt" to good, "b/lesson_1.txt" to good) to "Дубликат файла в ZIP: lesson_1.txt",
            zipOf("lesson_1.txt" to good, "run.exe" to "x") to "Недопустимый тип файла: run.exe",
            zipOf("hello.png" to "x") to "В архиве нет файлов уроков (.txt)",
        )
        for ((file, message) in cases) assertEquals(message, importZip(file))

        // Known technical messages map to user wording. A message with no mapping, here the
        // file-type one, passes through unchanged.
        assertEquals("Файл пустой или недоступен", mapTechnicalErrorToUserMessage("Файл не найден или пустой"))
        assertEquals("Файл повреждён или имеет неверный формат", mapTechnicalErrorToUserMessage("ZIP-файл повреждён"))
        assertEquals("Недопустимый тип файла: run.exe", mapTechnicalErrorToUserMessage("Недопустимый тип файла: run.exe"))
    }

    @Test
    fun badLessonsAreListedBesideTheGoodOnesAndOnlyFoundImagesKept() {
        // A bad lesson does not stop the good one. hello.png is listed only when the archive holds
        // it, here inside a folder, so images are matched by file name, not by path.
        val outcome = importZip(zipOf("lesson_1.txt" to good, "lesson_2.txt" to "no header"))
        assertEquals("Урок []; Ошибка в файле lesson_2.txt: Файл не содержит разделителя '---'", outcome)
        assertEquals("Урок [hello.png]", importZip(zipOf("lesson_1.txt" to good, "img/hello.png" to "png")))
    }

    @Test
    fun zipWithAnUnknownPasswordIsRefused() {
        val file = File(kotlin.io.path.createTempDirectory().toFile(), "secret.zip")
        val lessonFile = File(file.parentFile, "lesson_1.txt").apply { writeText(good) }
        // The entry is encrypted with AES under a password the app does not know, so the importer
        // must report this rather than read the lesson.
        ZipFile(file, "not-ours".toCharArray()).addFile(lessonFile, ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
        })
        assertEquals("Неверный пароль ZIP", importZip(file))
        assertEquals("ZIP-архив защищён паролем, который не поддерживается приложением", mapTechnicalErrorToUserMessage("Неверный пароль ZIP"))
    }
}

/** Re-importing a lesson: the same version changes nothing, a higher one replaces it. */
class LessonVersionTest : AppTest() {
    /**
     * Every version writes lesson_1 of the default course. The title carries the version number,
     * so the stored row shows which import won.
     */
    private fun course(version: Int, vararg phrases: String) =
        zipOf("lesson_1.txt" to lesson(1, "Урок v$version", phrases.toList(), version = version))

    /**
     * Pairs each stored lesson title with its phrases, read off the main thread.
     */
    private fun stored() = offMain {
        runBlocking {
            db.lessonDao().getAll().map { lesson -> lesson.title to db.phraseDao().getByLesson(lesson.id).map { it.phrase } }
        }
    }

    @Test
    fun onlyAHigherVersionReplacesTheLessonAndItsPhrases() {
        import(course(1, "One :: Один", "Two :: Два"))
        import(course(1, "Three :: Три"))
        // Re-importing version 1 with other phrases leaves the first import's title and phrases
        // untouched.
        assertEquals(listOf("Урок v1" to listOf("One", "Two")), stored())
        import(course(2, "Three :: Три", "Four :: Четыре"))
        assertEquals(listOf("Урок v2" to listOf("Three", "Four")), stored())
        // The image root folder exists after these imports, even though no lesson here has
        // pictures.
        assertTrue(File(context.filesDir, "courses_images").isDirectory)
    }
}
