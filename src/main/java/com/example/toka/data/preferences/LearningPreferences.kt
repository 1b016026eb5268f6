/*
 * Stores and reads learner settings in one private SharedPreferences file; each getter returns a
 * default, or null, when its key is absent. The object keeps no fields of its own, so getters and
 * setters share state only through that file, which every method reopens by name. Setters use
 * apply(), which updates the in-memory copy at once and writes to disk later, so a read right
 * after a write already sees the new value. Last-screen values are written together in one edit
 * and read back one key at a time.
 */
package com.example.toka.data.preferences

import android.content.Context

object LearningPreferences {
    private const val PREF_NAME = "learning_preferences"

    // Keys for SharedPreferences
    private const val KEY_SORT_ORDER = "learning_sort_order"
    private const val KEY_LIMIT = "learning_limit"
    private const val KEY_FRONT_SIDE_MODE = "flashcard_front_side_mode"
    private const val KEY_DIFFICULTY = "word_substitution_difficulty"
    /**
     * The course id is appended to this prefix, so course 42 uses the key tts_language_course_42
     * and each course keeps its own entry.
     */
    private const val KEY_TTS_LANGUAGE_PREFIX = "tts_language_course_"
    private const val KEY_LAST_SCREEN_TYPE = "last_screen_type"
    private const val KEY_LAST_COURSE_ID = "last_course_id"
    private const val KEY_LAST_COURSE_NAME = "last_course_name"
    private const val KEY_LAST_LESSON_ID = "last_lesson_id"
    private const val KEY_LAST_LESSON_TITLE = "last_lesson_title"
    private const val KEY_LAST_COURSE_LANGUAGE = "last_course_language"

    // Default values
    private const val DEFAULT_SORT_ORDER = "alphabet"
    private const val DEFAULT_LIMIT = 5
    private const val DEFAULT_FRONT_SIDE_MODE = "phrase"
    private const val DEFAULT_DIFFICULTY = "easy"

    // Sort order
    fun getSortOrder(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // getString is declared nullable, so the elvis keeps the return type non-null; a missing
        // key already yields the default.
        return prefs.getString(KEY_SORT_ORDER, DEFAULT_SORT_ORDER) ?: DEFAULT_SORT_ORDER
    }

    fun setSortOrder(context: Context, sortOrder: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SORT_ORDER, sortOrder)
            .apply()
    }

    // Learning limit
    fun getLimit(context: Context): Int {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns 5 until setLimit runs; setLimit stores any Int as given, including zero or
        // negative values.
        return prefs.getInt(KEY_LIMIT, DEFAULT_LIMIT)
    }

    fun setLimit(context: Context, limit: Int) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LIMIT, limit)
            .apply()
    }

    // Flashcard front side mode
    fun getFrontSideMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_FRONT_SIDE_MODE, DEFAULT_FRONT_SIDE_MODE) ?: DEFAULT_FRONT_SIDE_MODE
    }

    fun setFrontSideMode(context: Context, mode: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FRONT_SIDE_MODE, mode)
            .apply()
    }

    // Word substitution difficulty
    fun getDifficulty(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DIFFICULTY, DEFAULT_DIFFICULTY) ?: DEFAULT_DIFFICULTY
    }

    fun setDifficulty(context: Context, difficulty: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DIFFICULTY, difficulty)
            .apply()
    }

    // TTS language per course
    fun setTtsLanguage(context: Context, courseId: Long, languageCode: String) {
        // Only this course's key is written, so other courses' saved languages stay as they were.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TTS_LANGUAGE_PREFIX + courseId, languageCode)
            .apply()
    }

    fun getTtsLanguage(context: Context, courseId: Long): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns null rather than a default when nothing was saved for this course, leaving the
        // fallback to the caller.
        return prefs.getString(KEY_TTS_LANGUAGE_PREFIX + courseId, null)
    }

    // Last screen save/restore
    fun saveLastScreen(
        context: Context,
        screenType: String,
        courseId: Long = -1L,
        courseName: String = "",
        lessonId: Long = -1L,
        lessonTitle: String = "",
        courseLanguage: String = "en"
    ) {
        // All six keys go through one editor and one apply, so they are stored together; omitted
        // arguments write their defaults (-1, empty string, "en") and overwrite any earlier course
        // or lesson values.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SCREEN_TYPE, screenType)
            .putLong(KEY_LAST_COURSE_ID, courseId)
            .putString(KEY_LAST_COURSE_NAME, courseName)
            .putLong(KEY_LAST_LESSON_ID, lessonId)
            .putString(KEY_LAST_LESSON_TITLE, lessonTitle)
            .putString(KEY_LAST_COURSE_LANGUAGE, courseLanguage)
            .apply()
    }

    fun getLastScreenType(context: Context): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Null means saveLastScreen has never run, since every call to it writes this key.
        return prefs.getString(KEY_LAST_SCREEN_TYPE, null)
    }

    fun getLastCourseId(context: Context): Long {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // -1 matches the saveLastScreen default, so a missing key and a save made without a course
        // read the same.
        return prefs.getLong(KEY_LAST_COURSE_ID, -1L)
    }

    fun getLastCourseName(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // "Unknown" comes back only when the key is absent; a save that omitted the name stored an
        // empty string, which is returned as is.
        return prefs.getString(KEY_LAST_COURSE_NAME, "Unknown") ?: "Unknown"
    }

    fun getLastLessonId(context: Context): Long {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_LAST_LESSON_ID, -1L)
    }

    fun getLastLessonTitle(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LAST_LESSON_TITLE, "Unknown") ?: "Unknown"
    }

    fun getLastCourseLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Falls back to "en", the same value saveLastScreen writes when no language is passed.
        return prefs.getString(KEY_LAST_COURSE_LANGUAGE, "en") ?: "en"
    }
}
