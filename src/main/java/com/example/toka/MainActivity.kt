/*
 * Runs the app's single activity and a Compose screen switcher: the whole UI is chosen by matching
 * one remembered Screen value inside a Scaffold, and navigation is done only by callbacks that
 * assign a new Screen to that value. One effect keyed on that value writes a type string plus ids
 * and names to LearningPreferences whenever the screen changes. A second effect runs once at
 * start, asks the database whether any course exists, reads the saved type back, confirms the
 * referenced course or lesson still exists, and rebuilds that Screen or falls back to Welcome or
 * Courses(0). Errors from startup and from child screens surface through one shared snackbar host.
 */
package com.example.toka

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.preferences.LearningPreferences
import com.example.toka.data.screens.CoursesScreen
import com.example.toka.data.screens.LessonFlashcardsScreen
import com.example.toka.data.screens.LessonLearnedPhrasesScreen
import com.example.toka.data.screens.LessonPhraseListScreen
import com.example.toka.data.screens.LessonResultScreen
import com.example.toka.data.screens.LessonTestScreen
import com.example.toka.data.screens.LessonWordSubstitutionScreen
import com.example.toka.data.screens.LessonWritingScreen
import com.example.toka.data.screens.LessonsScreen
import com.example.toka.data.screens.ModeSelectionScreen
import com.example.toka.data.screens.WelcomeScreen
import com.example.toka.data.tts.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's only activity: its content is [MainScreen], and the speech engine is shut down with it.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is registered as an observer of this activity's lifecycle before any content
        // is set, so it gets lifecycle events from creation on; getInstance receives the activity
        // as its context.
        lifecycle.addObserver(TtsManager.getInstance(this))
        setContent {
            // MaterialTheme is used with its default colours, typography and shapes; every screen
            // below inherits them.
            MaterialTheme {
                MainScreen()
            }
        }
    }
}

/**
 * Holds all navigation state for the app and renders the screen it names; nothing outside this
 * function changes currentScreen, so adding a screen means adding a Screen subtype, a branch in
 * the render when, and optionally branches in both the save and restore effects.
 */
@Composable
fun MainScreen() {
    // Remembered so the same host survives recompositions; it is shared by showError, by the
    // startup error handler and by the Scaffold that displays it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Scope bound to MainScreen's composition, used for snackbars and for the course-language
    // lookups before mode navigation; its coroutines are cancelled if MainScreen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Создаем экземпляр базы данных
    val database = AppDatabase.getDatabase(context)

    // The only navigation state. It starts as Welcome and is replaced by the startup effect. It is
    // held with remember, not rememberSaveable, so after activity recreation it starts as Welcome
    // again and the startup effect restores from preferences once more.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Welcome) }

    // Сохраняем последний открытый экран при каждом изменении
    LaunchedEffect(currentScreen) {
        // Re-runs each time currentScreen becomes a different value. Each persisted branch writes
        // a type string plus exactly the fields needed to rebuild that Screen; these strings must
        // match the ones tested in the startup effect, or the saved screen is treated as unknown
        // and the app opens on Courses. Welcome being skipped matters at launch: the initial
        // Welcome value does not overwrite the saved screen before the startup effect reads it.
        when (val screen = currentScreen) {
            is Screen.Courses -> {
                LearningPreferences.saveLastScreen(context, "courses")
            }
            is Screen.Lessons -> {
                // Only course fields are stored here; at startup the restore for "lessons" checks
                // that this course id still exists.
                LearningPreferences.saveLastScreen(context, "lessons", courseId = screen.courseId, courseName = screen.courseName)
            }
            is Screen.ModeSelection -> {
                // ModeSelection stores course and lesson fields but no language, because the
                // language is looked up from the database when a mode is opened from this screen.
                LearningPreferences.saveLastScreen(context, "mode_selection",
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle)
            }
            is Screen.PhraseList -> {
                // The three language-dependent modes also store courseLanguage, so a restore can
                // rebuild them from preferences without a database lookup.
                LearningPreferences.saveLastScreen(context, "phrase_list",
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle,
                    courseLanguage = screen.courseLanguage)
            }
            is Screen.Flashcards -> {
                LearningPreferences.saveLastScreen(context, "flashcards",
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle,
                    courseLanguage = screen.courseLanguage)
            }
            is Screen.WordSubstitution -> {
                LearningPreferences.saveLastScreen(context, "word_substitution",
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle,
                    courseLanguage = screen.courseLanguage)
            }
            is Screen.Writing -> {
                // Writing stores no courseLanguage, matching Screen.Writing, which has none, and
                // the restore branch that builds it without one.
                LearningPreferences.saveLastScreen(context, "writing",
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle)
            }
            is Screen.Welcome, is Screen.LearnedPhrases, is Screen.Test, is Screen.Result -> {
                // Не сохраняем эти экраны
            }
        }
    }

    // При запуске приложения пытаемся продолжить с последнего экрана
    LaunchedEffect(Unit) {
        // Everything from the course count to building the Screen is inside this try; any
        // exception shows its message, or its toString when the message is null, and lands on
        // Courses(0).
        try {
            // Проверяем наличие курсов
            val hasCoursesInDb = withContext(Dispatchers.IO) {
                // Database reads run on the IO dispatcher so the composition's main thread is not
                // blocked; the effect suspends here until the count returns.
                val courseDao = database.courseDao()
                // With zero courses the saved screen is ignored completely, so deleting every
                // course always means the next start shows Welcome.
                courseDao.getCourseCount() > 0  // Проверяем, есть ли курсы
            }

            if (!hasCoursesInDb) {
                // Если нет курсов, переходим на WelcomeScreen
                currentScreen = Screen.Welcome
                // Leaves only this effect's lambda; currentScreen is already Welcome, so the
                // assignment just above matters only if the effect runs again.
                return@LaunchedEffect
            }

            // Пытаемся получить последний открытый экран
            val lastScreenType = LearningPreferences.getLastScreenType(context)

            // Проверяем, существуют ли данные для последнего экрана
            val isDataValid = when (lastScreenType) {
                "lessons" -> {
                    // For "lessons" only the course row is checked; if that course was deleted the
                    // restore falls back to Courses(0) rather than opening an empty lesson list.
                    val courseId = LearningPreferences.getLastCourseId(context)
                    withContext(Dispatchers.IO) {
                        database.courseDao().getCourseById(courseId) != null
                    }
                }
                "mode_selection", "flashcards", "phrase_list", "word_substitution", "writing" -> {
                    // For lesson-level types only the lesson row is checked. Course id, names and
                    // language are then taken from preferences as saved, not re-read from the
                    // database. The "courses" type needs no lookup and counts as valid; a missing
                    // or unknown type counts as invalid.
                    val lessonId = LearningPreferences.getLastLessonId(context)
                    withContext(Dispatchers.IO) {
                        database.lessonDao().getLessonById(lessonId) != null
                    }
                }
                "courses" -> true
                else -> false
            }

            // Если данные валидны, используем последний экран, иначе переходим на CoursesScreen
            currentScreen = if (isDataValid) {
                // Maps the saved type back to a Screen using the stored fields. Example: type
                // "flashcards" with a saved lesson id 7 that still exists yields Screen.Flashcards
                // carrying the saved course id, names and language; if lesson 7 was deleted,
                // isDataValid is false and the result is Courses(0).
                when (lastScreenType) {
                    "mode_selection" -> {
                        Screen.ModeSelection(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context),
                            lessonId = LearningPreferences.getLastLessonId(context),
                            lessonTitle = LearningPreferences.getLastLessonTitle(context)
                        )
                    }
                    "flashcards" -> {
                        // Unlike navigation from ModeSelection, the restored courseLanguage comes
                        // from preferences, so it is the value saved when the screen was last
                        // shown.
                        Screen.Flashcards(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context),
                            lessonId = LearningPreferences.getLastLessonId(context),
                            lessonTitle = LearningPreferences.getLastLessonTitle(context),
                            courseLanguage = LearningPreferences.getLastCourseLanguage(context)
                        )
                    }
                    "lessons" -> {
                        Screen.Lessons(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context)
                        )
                    }
                    "phrase_list" -> {
                        Screen.PhraseList(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context),
                            lessonId = LearningPreferences.getLastLessonId(context),
                            lessonTitle = LearningPreferences.getLastLessonTitle(context),
                            courseLanguage = LearningPreferences.getLastCourseLanguage(context)
                        )
                    }
                    "word_substitution" -> {
                        Screen.WordSubstitution(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context),
                            lessonId = LearningPreferences.getLastLessonId(context),
                            lessonTitle = LearningPreferences.getLastLessonTitle(context),
                            courseLanguage = LearningPreferences.getLastCourseLanguage(context)
                        )
                    }
                    "writing" -> {
                        Screen.Writing(
                            courseId = LearningPreferences.getLastCourseId(context),
                            courseName = LearningPreferences.getLastCourseName(context),
                            lessonId = LearningPreferences.getLastLessonId(context),
                            lessonTitle = LearningPreferences.getLastLessonTitle(context)
                        )
                    }
                    else -> { // courses
                        // Reached only for "courses": every other valid type has its own branch,
                        // and unknown types already made isDataValid false.
                        Screen.Courses(0)
                    }
                }
            } else {
                // Если данные невалидны, переходим на CoursesScreen
                Screen.Courses(0)
            }
        } catch (e: Exception) {
            // При ошибке показываем сообщение и переходим на CoursesScreen
            coroutineScope.launch {
                // showSnackbar suspends until the snackbar is dismissed, so it is launched
                // separately; the fallback assignment below then happens at once instead of
                // waiting for the message to go away.
                snackbarHostState.showSnackbar(e.message ?: e.toString())
            }
            currentScreen = Screen.Courses(0)
        }
    }

    // Handed to child screens as onError; each call starts its own coroutine so the caller never
    // suspends, and messages are shown through the shared host.
    val showError: (String) -> Unit = { message ->
        coroutineScope.launch {
            snackbarHostState.showSnackbar(message)
        }
    }

    // Asks CoursesScreen to reload. When already on Courses, the copy bumps refreshTrigger, for
    // example Courses(2) becomes Courses(3); assigning an equal Courses(2) would not count as a
    // state change under mutableStateOf's default equality, so nothing would recompose. From any
    // other screen it simply opens Courses(0).
    val refreshCourses: () -> Unit = {
        val screen = currentScreen
        if (screen is Screen.Courses) {
            currentScreen = screen.copy(refreshTrigger = screen.refreshTrigger + 1)
        } else {
            currentScreen = Screen.Courses(0)
        }
    }

    // The Scaffold only hosts the snackbar; its innerPadding is passed to every screen through the
    // modifier so content is not drawn under the snackbar area.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        when (val screen = currentScreen) {
            is Screen.Welcome -> {
                // After the first course is imported, the app moves to the course list; the save
                // effect then records "courses" as the last screen.
                WelcomeScreen(
                    modifier = Modifier.padding(innerPadding),
                    onFirstCourseImported = { currentScreen = Screen.Courses(0) },
                    onError = showError
                )
            }
            is Screen.Courses -> {
                // refreshTrigger reaches CoursesScreen as refreshKey, which is how refreshCourses
                // forces a reload. onAllCoursesDeleted returns to Welcome, matching the startup
                // rule that an empty database means Welcome.
                CoursesScreen(
                    modifier = Modifier.padding(innerPadding),
                    refreshKey = screen.refreshTrigger,
                    onCourseClick = { courseId, courseName ->
                        currentScreen = Screen.Lessons(courseId, courseName)
                    },
                    onCoursesChanged = refreshCourses,
                    onAllCoursesDeleted = { currentScreen = Screen.Welcome },
                    onError = showError
                )
            }
            is Screen.Lessons -> {
                // The lesson list gets only its course; back always opens a fresh Courses(0), not
                // the previous Courses value with its trigger.
                LessonsScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    onBackClick = { currentScreen = Screen.Courses(0) },
                    onLessonClick = { lessonId, lessonTitle ->
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = lessonId,
                            lessonTitle = lessonTitle
                        )
                    }
                )
            }
            is Screen.ModeSelection -> {
                // All callbacks close over this ModeSelection instance, so every target screen
                // receives the same course and lesson ids and titles. Only phrase list, flashcards
                // and word substitution need a language, so only they do a database lookup first.
                ModeSelectionScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToPhraseList = {
                        coroutineScope.launch {
                            // Язык курса берём из базы данных
                            val course = withContext(Dispatchers.IO) {
                                // The lookup runs on IO and the screen changes only after it
                                // returns. If the course row is gone, the language becomes an
                                // empty string instead of failing; if MainScreen leaves
                                // composition first, the coroutine is cancelled and no navigation
                                // happens.
                                database.courseDao().getCourseById(screen.courseId)
                            }
                            currentScreen = Screen.PhraseList(
                                courseId = screen.courseId,
                                courseName = screen.courseName,
                                lessonId = screen.lessonId,
                                lessonTitle = screen.lessonTitle,
                                courseLanguage = course?.language ?: ""
                            )
                        }
                    },
                    onNavigateToFlashcards = {
                        coroutineScope.launch {
                            // Язык курса берём из базы данных
                            val course = withContext(Dispatchers.IO) {
                                // Same lookup as for the phrase list; each tap queries the course
                                // again rather than caching the language.
                                database.courseDao().getCourseById(screen.courseId)
                            }
                            currentScreen = Screen.Flashcards(
                                courseId = screen.courseId,
                                courseName = screen.courseName,
                                lessonId = screen.lessonId,
                                lessonTitle = screen.lessonTitle,
                                courseLanguage = course?.language ?: ""
                            )
                        }
                    },
                    onNavigateToWordSubstitution = {
                        coroutineScope.launch {
                            // Язык курса берём из базы данных
                            val course = withContext(Dispatchers.IO) {
                                // Same lookup and empty-string fallback as the other two
                                // language-dependent modes.
                                database.courseDao().getCourseById(screen.courseId)
                            }
                            currentScreen = Screen.WordSubstitution(
                                courseId = screen.courseId,
                                courseName = screen.courseName,
                                lessonId = screen.lessonId,
                                lessonTitle = screen.lessonTitle,
                                courseLanguage = course?.language ?: ""
                            )
                        }
                    },
                    onNavigateToWriting = {
                        currentScreen = Screen.Writing(screen.courseId, screen.courseName, screen.lessonId, screen.lessonTitle)
                    },
                    onNavigateToLearnedPhrases = {
                        currentScreen = Screen.LearnedPhrases(screen.courseId, screen.courseName, screen.lessonId, screen.lessonTitle)
                    },
                    onNavigateToTest = {
                        currentScreen = Screen.Test(screen.courseId, screen.courseName, screen.lessonId, screen.lessonTitle)
                    },
                    onNavigateToResult = {
                        currentScreen = Screen.Result(screen.courseId, screen.courseName, screen.lessonId, screen.lessonTitle)
                    }
                )
            }
            is Screen.PhraseList -> {
                // The lesson-level screens share one set of back targets: all courses, this
                // course's lessons, or the mode selection for this lesson, each rebuilt from the
                // fields carried in the current Screen.
                LessonPhraseListScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseName = screen.courseName,
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    courseId = screen.courseId,
                    courseLanguage = screen.courseLanguage,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.Flashcards -> {
                // Receives the language captured when the screen was opened or restored; it is not
                // refreshed if the course changes while this screen is shown.
                LessonFlashcardsScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseName = screen.courseName,
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    courseId = screen.courseId,
                    courseLanguage = screen.courseLanguage,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.WordSubstitution -> {
                // Same inputs and back targets as the flashcards screen; only the composable
                // differs.
                LessonWordSubstitutionScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseName = screen.courseName,
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    courseId = screen.courseId,
                    courseLanguage = screen.courseLanguage,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.Writing -> {
                // No language is passed; the back targets still rebuild ModeSelection from the
                // course and lesson fields kept in Screen.Writing.
                LessonWritingScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseId = screen.courseId,
                    courseName = screen.courseName,
                    lessonId = screen.lessonId,
                    lessonTitle = screen.lessonTitle,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.LearnedPhrases -> {
                // Only the lesson title and id reach this screen; the course id and name in
                // Screen.LearnedPhrases are used only to build the back targets.
                LessonLearnedPhrasesScreen(
                    modifier = Modifier.padding(innerPadding),
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.Test -> {
                // Test is not persisted, so after a restart from here the app resumes at the last
                // saved screen, normally the mode selection for this same lesson.
                LessonTestScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseName = screen.courseName,
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    courseId = screen.courseId,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
            is Screen.Result -> {
                // Result is also not persisted; leaving the app from here restores the previously
                // saved screen, and its back callbacks build the same three targets as every
                // lesson screen.
                LessonResultScreen(
                    modifier = Modifier.padding(innerPadding),
                    courseName = screen.courseName,
                    lessonTitle = screen.lessonTitle,
                    lessonId = screen.lessonId,
                    courseId = screen.courseId,
                    onNavigateToCourses = { currentScreen = Screen.Courses(0) },
                    onNavigateToLessons = { currentScreen = Screen.Lessons(screen.courseId, screen.courseName) },
                    onNavigateToModes = {
                        currentScreen = Screen.ModeSelection(
                            courseId = screen.courseId,
                            courseName = screen.courseName,
                            lessonId = screen.lessonId,
                            lessonTitle = screen.lessonTitle
                        )
                    }
                )
            }
        }
    }
}
