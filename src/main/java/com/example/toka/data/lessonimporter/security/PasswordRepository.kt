/*
 * Holds a fixed, shared list of password strings as a single object.
 */
package com.example.toka.data.lessonimporter.security

// Password Repository
object PasswordRepository {
    val passwords = listOf(
        "<PASSWORD_1>",
        "<PASSWORD_2>",
    )
}
