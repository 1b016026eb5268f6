/*
 * Imports lesson ZIP archives into the app database. importZipFile hands the archive to
 * ZipLessonImporter on an IO coroutine, then groups the parsed lessons by course and author. For
 * each group it finds or creates the course and saves its lessons, phrases and extracted images in
 * one transaction. Every call to the caller's Callback is posted on the Main dispatcher, and error
 * text passes through mapTechnicalErrorToUserMessage first.
 */
package com.example.toka.data.usecase

import android.util.Log
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.ParsedLessonWithAssets
import com.example.toka.data.lessonimporter.ZipLessonImporter
import com.example.toka.data.lessonimporter.model.CourseEntity
import com.example.toka.data.lessonimporter.model.LessonEntity
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.FileNotFoundException

/**
 * Log tag for the lesson import code in this file.
 */
private const val TAG = "ImportLessonsUseCase"

object ImportLessonsFromZipUseCase {

    /**
     * Receives progress from importZipFile on the Main dispatcher; onError always gets the mapped
     * user-facing text, while onInfo gets the importer's message unchanged.
     */
    interface Callback {
        fun onInfo(message: String)
        fun onError(message: String)
        fun onLessonImported(title: String)
    }

    /**
     * Returns at once; all parsing and saving run in new IO coroutines, and the outcome is
     * reported only through callback.
     */
    fun importZipFile(
        appDatabase: AppDatabase,
        filesDir: File,
        cacheDir: File,
        file: File,
        callback: Callback
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            ZipLessonImporter.importZip(file, cacheDir, object : ZipLessonImporter.Callback {

                override fun onInfo(message: String) {
                    CoroutineScope(Dispatchers.Main).launch { callback.onInfo(message) }
                }

                override fun onError(message: String) {
                    CoroutineScope(Dispatchers.Main).launch {
                        callback.onError(mapTechnicalErrorToUserMessage(message))
                    }
                }

                override fun onAllLessonsParsed(
                    zipFile: ZipFile,
                    allParsed: List<ParsedLessonWithAssets>,
                    errors: List<String>
                ) {
                    // Each parse error is reported separately. Saving still goes ahead for the
                    // lessons that did parse.
                    errors.forEach { err ->
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onError(mapTechnicalErrorToUserMessage(err))
                        }
                    }

                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // Keying on the (course, author) pair makes equal course names from
                            // different authors separate courses. The course language is taken
                            // from the first lesson of each group only.
                            val grouped = allParsed.groupBy { it.lessonData.meta.course to it.lessonData.meta.author }
                            for ((courseKey, lessons) in grouped) {
                                val (courseName, authorName) = courseKey
                                val lang = lessons.first().lessonData.meta.language
                                val courseId = findOrCreateCourse(appDatabase, courseName, authorName, lang)

                                // Strips everything except Latin or Cyrillic letters, digits and
                                // whitespace, then joins words with single underscores. For
                                // example, "Мой курс: A1!" becomes "Мой_курс_A1". Appending
                                // courseId keeps folders apart when two names sanitize to the same
                                // text.
                                val sanitized = courseName.replace(Regex("[^a-zA-Z0-9а-яА-ЯёЁ\\s]"), "").replace(" ", "_").replace(Regex("_+"), "_").trim('_')
                                val imageDir = File(filesDir, "courses_images/${sanitized}_${courseId}")
                                if (!imageDir.exists()) imageDir.mkdirs()

                                // One transaction per course, so a failure rolls back only that
                                // course's lessons. Image files written during extraction stay on
                                // disk.
                                appDatabase.runInTransaction {
                                    lessons.forEach { lesson -> saveLessonAndExtractImages(appDatabase, imageDir, zipFile, lesson, courseId) }
                                }
                                // Fires once per course group, not once per lesson.
                                CoroutineScope(Dispatchers.Main).launch { callback.onLessonImported("Курс обновлён") }
                            }
                        } catch (e: Exception) {
                            // Any exception stops the remaining course groups. Groups committed
                            // earlier stay saved.
                            Log.e(TAG, "Ошибка импорта", e)
                            CoroutineScope(Dispatchers.Main).launch {
                                callback.onError(mapTechnicalErrorToUserMessage(e.message))
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Loads every course and matches on name and author only. An existing course keeps its stored
     * language even if the archive names another.
     */
    internal suspend fun findOrCreateCourse(db: AppDatabase, name: String, author: String, language: String): Long {
        val dao = db.courseDao()
        val existing = dao.getAll().find { it.name == name && it.author == author }
        return existing?.id ?: dao.insert(CourseEntity(name=name, author=author, language=language))
    }

    internal fun saveLessonAndExtractImages(
        db: AppDatabase, imagesDir: File, zipFile: ZipFile, parsed: ParsedLessonWithAssets, courseId: Long
    ) {
        val lessonDao = db.lessonDao()
        val phraseDao = db.phraseDao()
        val meta = parsed.lessonData.meta

        // Re-imports only a strictly newer version. With stored 2 and incoming 2 the lesson is
        // skipped; with incoming 3 the old phrases are deleted before the lesson is inserted
        // again.
        val existing = lessonDao.getByCourseAndLessonIdSync(courseId, meta.lessonId)
        if (existing != null && existing.version >= meta.version) return
        if (existing != null) phraseDao.deletePhrasesByLessonSync(existing.id)

        // lessonNumber comes from the id suffix: "lesson_07" gives 7, while "intro" gives 0.
        val lessonId = lessonDao.insertSync(
            LessonEntity(courseId=courseId, lessonId=meta.lessonId,
                lessonNumber=meta.lessonId.removePrefix("lesson_").toIntOrNull() ?: 0,
                title=meta.lessonTitle, description=meta.description, version=meta.version)
        )

        // Извлекаем картинки урока из архива по имени файла
        parsed.imageFileNames.forEach { target ->
            try {
                // Matches on the base name only, so the first entry with that name in any folder
                // wins. A missing image is skipped silently, and a failed extraction is logged
                // without stopping the lesson.
                zipFile.fileHeaders.find { it.fileName.substringAfterLast("/") == target }?.let {
                    zipFile.extractFile(it, imagesDir.absolutePath, target)
                }
            } catch (e: Exception) { Log.w(TAG, "Ошибка извлечения картинки $target", e) }
        }

        // displayOrder keeps the parsed phrase order, starting at 0.
        parsed.lessonData.phrases.forEachIndexed { index, p ->
            phraseDao.insertSync(PhraseEntity(lessonId=lessonId, phrase=p.phrase, translation=p.translation,
                imageFileName=p.imageFileName, displayOrder=index))
        }
    }

    /**
     * Falls back to "Неизвестная ошибка" for null and truncates to 100 characters, so keywords
     * beyond that point are ignored. Branches are tested in order, case-insensitively, and the
     * first hit wins. For example, "ZipException: wrong password" lands in the damaged-file
     * branch, not the password branch. Unmatched text is returned truncated.
     */
    internal fun mapTechnicalErrorToUserMessage(message: String?): String {
        val safe = (message ?: "Неизвестная ошибка").take(100)
        return when {
            safe.contains("ZipException", true) || safe.contains("invalid zip", true) ||
                    safe.contains("not a zip", true) || safe.contains("повреждён", true) ||
                    safe.contains("неверный формат", true) || safe.contains(" damaged", true) ->
                "Файл повреждён или имеет неверный формат"
            safe.contains("WrongPassword", true) || safe.contains("password", true) ||
                    safe.contains("пароль", true) || safe.contains("protected", true) ||
                    safe.contains("защищён", true) ->
                "ZIP-архив защищён паролем, который не поддерживается приложением"
            // Any message containing the word "empty" anywhere also lands here.
            safe.contains(FileNotFoundException::class.java.simpleName, true) ||
                    safe.contains("File not found", true) || safe.contains("не найден", true) ||
                    safe.contains("empty", true) || safe.contains("пустой", true) ||
                    safe.contains("недоступен", true) || safe.contains("does not exist", true) ->
                "Файл пустой или недоступен"
            safe.contains("IOException", true) || safe.contains("I/O", true) ||
                    safe.contains("ввода-вывода", true) ->
                "Ошибка чтения файла"
            else -> safe
        }
    }
}
