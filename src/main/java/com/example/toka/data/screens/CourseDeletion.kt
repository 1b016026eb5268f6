package com.example.toka.data.screens

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.toka.data.dao.CourseWithStats
import com.example.toka.data.db.AppDatabase

import java.io.File

/**
 * Удаляет курс с указанным id и папку с изображениями.
 * @param course курс, для которого нужно удалить изображения
 * @param context контекст для доступа к файловой системе
 * @param db база данных
 * @param onAllCoursesDeleted коллбек, вызываемый когда все курсы удалены
 * @param onCoursesChanged коллбек при изменении списка курсов
 * @param onError обработчик ошибок
 * @param courseToDelete состояние курса для удаления
 */
suspend fun deleteCourse(
    course: CourseWithStats,
    context: Context,
    db: AppDatabase,
    onAllCoursesDeleted: () -> Unit,
    onCoursesChanged: () -> Unit,
    onError: (String) -> Unit,
    courseToDelete: MutableState<CourseWithStats?>
) {
    try {
        // Удаляем папку с изображениями курса
        val coursesImagesDir = File(context.filesDir, "courses_images")
        // Keeps Latin and Cyrillic letters, digits and whitespace, turns spaces into underscores,
        // collapses runs of them and trims them, so "Мой курс: A-1" becomes "Мой_курс_A1".
        val courseDirName =
            course.name.replace(Regex("[^a-zA-Z0-9а-яА-ЯёЁ\\s]"), "").replace(" ", "_").replace(
                Regex("_+"),
                "_"
            ).trim('_')
        // The id suffix keeps courses with the same cleaned name apart, e.g. "Мой_курс_A1_7". A
        // name built differently from the folder's is not found and stays on disk.
        val courseFolder = File(coursesImagesDir, "${courseDirName}_${course.id}")

        // Рекурсивно удаляем всю папку если она существует
        if (courseFolder.exists()) {
            courseFolder.deleteRecursively()
            Log.d(
                "CoursesScreen",
                "Удалена папка изображений: ${courseFolder.absolutePath}"
            )
        }

        // Удаляем курс из базы данных
        db.courseDao().deleteById(course.id)

        // Проверяем остались ли курсы
        val remainingCourses = db.courseDao().getAll()
        // The list is re-read after the delete to choose which callback runs.
        if (remainingCourses.isEmpty()) {
            // Все курсы удалены
            onAllCoursesDeleted()
        } else {
            // Обновляем список курсов
            onCoursesChanged()
        }

        // Cleared on success and on failure alike, so no pending deletion lingers.
        setCourseToDelete(courseToDelete, null)
    } catch (e: Exception) {
        Log.e("CoursesScreen", "Ошибка удаления курса", e)
        onError("Не удалось удалить курс: ${e.message}")
        setCourseToDelete(courseToDelete, null)
    }
}
