/*
 * Shows the stored courses, lets the user open one, delete one after confirming in a dialog, or
 * import a new one from a ZIP file picked with the system document picker. CoursesScreen holds the
 * screen state: the loaded list, a loading flag, an importing flag and the course pending
 * deletion. It reloads the list through loadCourses whenever refreshKey changes. An import first
 * copies the picked file into app storage, then hands it to the import use case, and the importing
 * flag drives the overlay and the disabled button. CourseItem draws one course card with separate
 * open and delete taps.
 */
package com.example.toka.data.screens

import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.toka.data.dao.CourseWithStats
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.usecase.ImportLessonsFromZipUseCase
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag shared by every Log call in this file.
 */
private const val TAG = "CoursesScreen"

@Composable
fun CoursesScreen(
    modifier: Modifier = Modifier,
    refreshKey: Int = 0,
    onCourseClick: (courseId: Long, courseName: String) -> Unit,
    onCoursesChanged: () -> Unit,
    onAllCoursesDeleted: () -> Unit,
    onError: (String) -> Unit
) {

    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()

    var courses by remember { mutableStateOf<List<CourseWithStats>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Kept as a MutableState holder as well as a delegated var, so the same state can be passed to
    // CoursesImportCallback, which can then change it from outside this composable.
    val isImportingState = remember { mutableStateOf(false) }
    var isImporting by isImportingState
    // Non-null means the confirmation dialog is shown for that course; the holder is passed to the
    // list items and to deleteCourse so both can set or clear it.
    val courseToDeleteState = remember { mutableStateOf<CourseWithStats?>(null) }
    var courseToDelete by courseToDeleteState

    // Runs on first composition and again each time refreshKey changes. isLoading only ever goes
    // from true to false, so on a refresh the old list stays visible until the new one replaces
    // it.
    LaunchedEffect(refreshKey) {
        loadCourses(db) { loaded ->
            courses = loaded
            isLoading = false
        }
    }

    // The dialog exists only while a course is pending. Both dismissing and Cancel just clear the
    // pending course, so nothing is deleted.
    courseToDelete?.let { course ->
        AlertDialog(
            onDismissRequest = { courseToDelete = null },
            title = { Text("Удалить курс?") },
            text = { Text("Курс «${course.name}» будет удалён вместе со всеми уроками и фразами. Это действие нельзя отменить.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog stays open until deleteCourse clears courseToDelete.
                        deleteCourse(course, context, db, onAllCoursesDeleted, onCoursesChanged, onError, courseToDeleteState)
                    }
                }) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { courseToDelete = null }) {
                    Text("Отмена")
                }
            }
        )
    }

    // OpenDocument hands back a null uri when the user leaves the picker without choosing a file.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) {
            onError("Файл не выбран")
            return@rememberLauncherForActivityResult
        }

        try {
            Log.d(TAG, "Выбран URI: $uri")

            // The content resolver can return null for a uri it cannot open, so this is checked
            // before copying.
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                onError("Не удалось открыть файл")
                return@rememberLauncherForActivityResult
            }

            // Fixed file name in filesDir, so each import overwrites the copy left by the previous
            // one.
            val tempFile = File(context.filesDir, "selected_course.zip")
            // use closes both streams even if copyTo throws; the exception then reaches the catch
            // below.
            FileOutputStream(tempFile).use { output ->
                inputStream.use { input -> input.copyTo(output) }
            }

            // A zero-byte copy, for example from an empty source file, is reported as an error and
            // the import is never started.
            if (tempFile.exists() && tempFile.length() > 0) {
                Log.d(TAG, "Файл успешно скопирован: ${tempFile.absolutePath}, размер: ${tempFile.length()} байт")
                // Set before the import starts, so the button is disabled and the overlay covers
                // the screen while it runs.
                isImporting = true
                ImportLessonsFromZipUseCase.importZipFile(
                    db,
                    context.filesDir,
                    context.cacheDir,
                    tempFile,
                    // The import reports completion only through this callback. Each of its
                    // calls clears isImporting, otherwise the overlay and the disabled button
                    // would stay forever.
                    CoursesImportCallback(onError, isImportingState, onCoursesChanged)
                )
            } else {
                onError("Выбранный файл пуст или недоступен")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Исключение при обработке файла", e)
            isImporting = false
            onError("Не удалось обработать файл")
        }
    }

    // ── Разметка экрана ───────────────────────────────────────────
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Ваши курсы",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = "тап по курсу -> переход к урокам.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            // Branch order matters: while the first load is pending, the empty initial list shows
            // the loading text rather than "no courses".
            when {
                isLoading -> {
                    Text("Загрузка...")
                }
                courses.isEmpty() -> {
                    Text("Нет загруженных курсов")
                }
                else -> {
                    // weight(1f) gives the list the height left in the Column, so the import
                    // button and its caption stay visible below it however many courses there are.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The item builder takes the current list, the open callback and the
                        // delete state holder; items are addressed by index, with no stable keys.
                        val itemContent = CoursesItemContent(courses, onCourseClick, courseToDeleteState)
                        items(courses.size) { index -> itemContent(this, index) }
                    }

                    // The ZIP hint appears only when there is exactly one course. With zero
                    // courses this branch is not reached, and with two or more the hint is hidden.
                    if (courses.size == 1) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Курс содержит уроки, в составе\n" +
                                        "фраз/переводов/картинок,\n" +
                                        "в формате ZIP-файла.",
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Готовые курсы и справки к ним\n" +
                                        "доступны на сайте приложения\n" +
                                        "по адресу: app-site.example",
                                modifier = Modifier.padding(top = 2.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            Button(
                onClick = { importLauncher.launch(arrayOf("application/zip")) },
                modifier = Modifier.padding(bottom = 16.dp),
                enabled = !isImporting
            ) {
                Text("Загрузить курс")
            }
            Text(
                text = "Курс в формате ZIP",
                modifier = Modifier.padding(bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Drawn after the Column inside the same Box, so it sits on top. Its empty clickable takes
        // every tap, so the list and the button cannot be used until isImporting is cleared.
        if (isImporting) {
            // Full-screen overlay that swallows taps while the import runs
            Box(
                modifier = Modifier.fillMaxSize().clickable { }.padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Whole card opens the course; the ✘ mark has its own clickable inside the card's clickable area,
 * so a tap on it calls onDeleteClick. The text column takes weight(1f), so long names wrap instead
 * of pushing the mark off the right edge.
 */
@Composable
internal fun CourseItem(
    course: CourseWithStats,
    onCourseClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onCourseClick)
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = course.name,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Автор: ${course.author}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "Уроков: ${course.lessonCount}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = "✘",
                    modifier = Modifier
                        .clickable(onClick = onDeleteClick)
                        .padding(4.dp),
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}

/**
 * Runs the course query on the IO dispatcher. onResult is called inside that IO context, before
 * this function returns, with the query's full list (empty if no courses are stored).
 */
private suspend fun loadCourses(
    db: AppDatabase,
    onResult: (List<CourseWithStats>) -> Unit
) {
    withContext(Dispatchers.IO) {
        val loaded = db.courseDao().getAllWithLessonCount()
        onResult(loaded)
    }
}
