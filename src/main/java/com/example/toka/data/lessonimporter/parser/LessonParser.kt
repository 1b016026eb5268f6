/*
 * Turns lesson file text into a ParseResult, returning an Error at the first failed check. The
 * text is cut at the first separator line, and the header lines become a key-value map. The map is
 * then checked in order: app name against AllowedApps.names, course, lesson title, lesson id, then
 * version. Optional fields get defaults, and malformed phrase lines are dropped without an error.
 */
package com.example.toka.data.lessonimporter.parser

import com.example.toka.data.lessonimporter.security.AllowedApps

// Lesson file: "key = value" header lines, a "---" separator line,
// then phrase lines "phrase :: translation" or "phrase :: translation :: image".
object LessonParser {

    private const val EMPTY   = "пустое"
    private const val MISSING = "отсутствует"

    fun parse(text: String): ParseResult {

        // The separator needs a line break on both sides, so a "---" on the first line, or on a
        // last line with no trailing newline, is not found; later "---" lines stay in the phrase
        // part and are dropped for lacking "::".
        val parts = text.split(Regex("\\r?\\n---\\r?\\n"), limit = 2)
        if (parts.size != 2)
            return ParseResult.Error("Файл не содержит разделителя '---'")

        val metaLines   = parts[0].lines().filter { it.isNotBlank() }
        val phraseLines = parts[1].lines().filter { it.isNotBlank() }

        val kv = mutableMapOf<String, String>()
        for (line in metaLines) {
            // Splits on the first "=" only, so values may contain "="; lines without "=" are
            // skipped, and a repeated key keeps its last value.
            val tokens = line.split("=", limit = 2)
            if (tokens.size != 2) continue
            val k = tokens[0].trim()
            val v = tokens[1].trim()
            if (k.isNotEmpty()) kv[k] = v
        }

        val appName = kv["app"] ?: return ParseResult.Error("Поле 'приложение' $MISSING")
        if (appName.isEmpty()) return ParseResult.Error("Поле 'приложение' $EMPTY")
        if (appName !in AllowedApps.names)
            return ParseResult.Error("Курс не предназначен для этого приложения")

        fun requireNonEmpty(key: String, label: String): ParseResult.Error? = when {
            !kv.containsKey(key) -> ParseResult.Error("Поле '$label' $MISSING")
            kv[key]!!.isEmpty()  -> ParseResult.Error("Поле '$label' $EMPTY")
            else                 -> null
        }

        requireNonEmpty("course",      "название курса")?.let     { return it }
        requireNonEmpty("lesson-title","название урока")?.let     { return it }
        requireNonEmpty("lesson-id",   "идентификатор урока")?.let{ return it }

        val versionStr = kv["version"]
            ?: return ParseResult.Error("Номер версии $MISSING")
        // Decimals such as "1.0" and values beyond Int range also give null here.
        val version = versionStr.toIntOrNull()
            ?: return ParseResult.Error("Номер версии не является целым числом")
        if (version < 1)
            return ParseResult.Error("Номер версии должен быть ≥ 1")

        val meta = LessonMeta(
            appName     = appName.trim(),
            course      = kv["course"]!!.trim(),
            lessonTitle = kv["lesson-title"]!!.trim(),
            lessonId    = kv["lesson-id"]!!.trim(),
            version     = version,
            language    = (kv["language"]    ?: "Unknown").trim(),
            author      = (kv["author"]      ?: "#").trim(),
            description = (kv["description"] ?: "#").trim()
        )

        val phrases = phraseLines.mapNotNull { line ->
            val tokens = line.split("::")
            when (tokens.size) {
                2 -> LessonPhrase(tokens[0].trim(), tokens[1].trim())
                3 -> LessonPhrase(
                    phrase         = tokens[0].trim(),
                    translation    = tokens[1].trim(),
                    imageFileName  = tokens[2].trim().takeIf { it.isNotEmpty() }
                )
                else -> null
            }
        }

        return ParseResult.Success(LessonData(meta, phrases))
    }
}
