package com.example.toka

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.usecase.ImportLessonsFromZipUseCase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: MainActivity under Robolectric, started after [seed] has put the test's
 * own courses in through the app's import; the database is emptied before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val db: AppDatabase get() = AppDatabase.getDatabase(context)

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            offMain { db.clearAllTables() }
            seed()
        }
    }).around(compose)

    /** Courses that exist before the activity starts. */
    open fun seed() {}

    /** Runs [block] on another thread (Room refuses the main thread) and waits for it. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            thread.join(10)
        }
        return result!!.getOrThrow()
    }

    /** Imports [zip] through the app's import use case and waits until it has reported. */
    fun import(zip: File): List<String> {
        val messages = mutableListOf<String>()
        var imported = false
        ImportLessonsFromZipUseCase.importZipFile(db, context.filesDir, context.cacheDir, zip,
            object : ImportLessonsFromZipUseCase.Callback {
                override fun onInfo(message: String) {}
                override fun onError(message: String) { messages += message }
                override fun onLessonImported(title: String) { imported = true }
            })
        val deadline = System.currentTimeMillis() + 10_000
        while (!imported && messages.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Errors of single lessons may come just before the import of the good ones.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return messages
    }

    /** Waits until some node shows [text], then returns it. */
    fun waitFor(text: String, substring: Boolean = false) = compose.run {
        waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText(text, substring)[0]
    }

    /** Taps the first node showing [text] (through its click action, as accessibility does). */
    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Opens a lesson's mode selection from the course list. */
    fun openModes(courseName: String, lessonTitle: String) {
        click(courseName)
        click(lessonTitle)
        waitFor("Выберите режим разучивания:")
    }

    /** Taps [nodes] in one frame, as a quick user does, before the first tap's work has ended. */
    fun tapAtOnce(nodes: List<SemanticsNode>) =
        compose.runOnIdle { nodes.forEach { it.config[SemanticsActions.OnClick].action!!() } }

    fun assertShown(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
}

/** A lesson file in the format LessonParser reads. */
fun lesson(
    number: Int,
    title: String,
    phrases: List<String>,
    course: String = "Тестовый курс",
    version: Int = 1,
    language: String = "en",
    app: String = "Learn Foreign Phrases"
) = """
    app = $app
    course = $course
    lesson-title = $title
    lesson-id = lesson_$number
    version = $version
    language = $language
    author = Тестер
    description = Описание $title
    ---
""".trimIndent() + "\n" + phrases.joinToString("\n")

/** A ZIP in a new temporary folder, one entry a pair of name and content. */
fun zipOf(vararg entries: Pair<String, Any>, name: String = "course.zip"): File {
    val file = File(kotlin.io.path.createTempDirectory().toFile(), name)
    ZipOutputStream(file.outputStream()).use { out ->
        for ((entry, content) in entries) {
            out.putNextEntry(ZipEntry(entry))
            out.write(if (content is ByteArray) content else content.toString().toByteArray())
            out.closeEntry()
        }
    }
    return file
}
