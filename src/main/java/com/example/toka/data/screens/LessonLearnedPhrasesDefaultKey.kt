/*
 * A key function that returns null for every item, whatever it is.
 */
package com.example.toka.data.screens

internal object LessonLearnedPhrasesDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
