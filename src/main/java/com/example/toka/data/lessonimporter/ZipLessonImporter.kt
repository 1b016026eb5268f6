/*
 * Checks a lesson ZIP archive, unlocks it if it is encrypted, then parses every .txt entry as a
 * lesson and reports the results through a Callback. importZip runs its checks in a fixed order:
 * extension, existence and size, ZIP validity, password, then structure. The first failure goes to
 * onError and ends the import. Only then does handleZip extract, parse and image-match each
 * lesson, collecting per-file errors before one final onAllLessonsParsed call.
 */
package com.example.toka.data.lessonimporter

import com.example.toka.data.lessonimporter.parser.LessonParser
import com.example.toka.data.lessonimporter.parser.ParseResult
import com.example.toka.data.lessonimporter.security.PasswordRepository

import java.io.File

import net.lingala.zip4j.ZipFile

object ZipLessonImporter {
    /**
     * onAllLessonsParsed also receives the still-open ZipFile with the successful lessons and
     * per-file error messages; early failures arrive through onError instead.
     */
    interface Callback {
        fun onAllLessonsParsed(zipFile: ZipFile, allParsed: List<ParsedLessonWithAssets>, errors: List<String>)
        fun onError(message: String)
        fun onInfo(message: String)
    }

    /**
     * Matched against the lowercased text after the last dot, so Lesson1.TXT passes, while a name
     * without a dot gives an empty extension and is rejected.
     */
    private val ALLOWED_EXTENSIONS = setOf("txt", "png", "jpg", "jpeg", "webp")

    fun importZip(file: File, cacheDir: File, callback: Callback) {
        if (!file.extension.equals("zip", true)) {
            callback.onError("Это не zip-файл")
            return
        }
        if (!file.exists() || file.length() == 0L) {
            callback.onError("Файл не найден или пустой")
            return
        }
        // Exceptions not caught per file inside handleZip end up here as a single onError.
        try {
            val zipFile = ZipFile(file)
            if (!zipFile.isValidZipFile) {
                callback.onError("ZIP-файл повреждён")
                return
            }
            if (zipFile.isEncrypted)
            {
                // Tries each password in turn; the archive keeps the first one that lets an entry
                // be read.
                val unlocked = tryUnlockZip(zipFile, PasswordRepository.passwords)
                if (!unlocked) {
                    callback.onError("Неверный пароль ZIP")
                    return
                }
            }
            val error = validateZipStructure(zipFile)
            if (error != null) {
                callback.onError(error)
                return
            }
            handleZip(zipFile, cacheDir, callback)
        } catch (e: Exception) {
            callback.onError("Ошибка обработки ZIP: ${e.message}")
        }
    }

    private fun handleZip(zipFile: ZipFile, cacheDir: File, callback: Callback) {
        val parsedLessons = mutableListOf<ParsedLessonWithAssets>()
        val errors = mutableListOf<String>()
        val lessonFiles = zipFile.fileHeaders
            .filter { !it.isDirectory && it.fileName.endsWith(".txt", ignoreCase = true) }

        for (header in lessonFiles) {
            val lessonEntryName = header.fileName
            // Lessons are extracted under their short name; validateZipStructure already rejected
            // duplicate short names, so two lessons never share a temporary file.
            val lessonFileName = lessonEntryName.substringAfterLast("/")
            val txtTempFile = File(cacheDir, lessonFileName)
            try {
                zipFile.extractFile(header, txtTempFile.parent, txtTempFile.name)
                val content = txtTempFile.readText()
                val result = LessonParser.parse(content)
                when (result) {
                    is ParseResult.Success -> {
                        val lessonData = result.data
                        val allZipFileNames = zipFile.fileHeaders
                            .filter { !it.isDirectory }
                            .map { it.fileName.substringAfterLast("/") }
                            .toSet()
                        val lessonImages = lessonData.phrases.mapNotNull { it.imageFileName }.toSet()
                        // Keeps only referenced images that exist. For example, phrases naming
                        // a.png and b.png in an archive holding only a.png give {a.png}; missing
                        // images are not reported.
                        val imagesFound = lessonImages.intersect(allZipFileNames)
                        parsedLessons += ParsedLessonWithAssets(lessonData, imagesFound)
                    }
                    is ParseResult.Error -> {
                        errors += "Ошибка в файле $lessonFileName: ${result.message}"
                    }
                }
            } catch (e: Exception) {
                errors += "Ошибка обработки файла ${header.fileName}: ${e.message}"
            } finally {
                // Runs after success, parse error or exception, so no extracted lesson text is
                // left in the cache folder.
                if (txtTempFile.exists()) txtTempFile.delete()
            }
        }
        callback.onAllLessonsParsed(zipFile, parsedLessons, errors)
    }

    /**
     * Returns the first problem as a message, or null when the archive is acceptable. For each
     * entry the name prefix is checked first, then duplicates, then the extension.
     */
    private fun validateZipStructure(zipFile: ZipFile): String? {
        val entries = zipFile.fileHeaders
        val fileNames = mutableSetOf<String>()
        for (header in entries) {
            if (header.isDirectory) continue
            val shortName = header.fileName.substringAfterLast("/")
            if (shortName.startsWith(".") || shortName.startsWith("__")) {
                return "Недопустимый файл в ZIP: $shortName"
            }
            if (!fileNames.add(shortName)) {
                return "Дубликат файла в ZIP: $shortName"
            }
            val ext = shortName.substringAfterLast(".", "").lowercase()
            if (ext !in ALLOWED_EXTENSIONS) {
                return "Недопустимый тип файла: $shortName"
            }
        }
        // An archive holding only images passes the loop above and is rejected here.
        val hasTxt = entries.any { !it.isDirectory && it.fileName.endsWith(".txt", true) }
        return if (!hasTxt) "В архиве нет файлов уроков (.txt)" else null
    }

    private fun tryUnlockZip(zipFile: ZipFile, passwords: List<String>): Boolean {
        for (password in passwords) {
            try {
                zipFile.setPassword(password.toCharArray())
                if (checkZipReadable(zipFile)) return true
            } catch (_: Exception) {}
        }
        return false
    }

    /**
     * Opening the first entry's stream serves as the password test, where any exception counts as
     * unreadable. An archive with no entries also returns false.
     */
    private fun checkZipReadable(zipFile: ZipFile): Boolean {
        val header = zipFile.fileHeaders.firstOrNull() ?: return false
        return try {
            zipFile.getInputStream(header).close()
            true
        } catch (_: Exception) {
            false
        }
    }
}
