package com.example.toka.data.lessonimporter.security

/**
 * A set, so a name listed twice counts as one entry.
 */
object AllowedApps {
    // App names accepted as lesson sources
    val names = setOf(
        "Learn Foreign Phrases",
        "Разучи иностранные фразы",
        "Second Learn Foreign Phrases"
    )
}
