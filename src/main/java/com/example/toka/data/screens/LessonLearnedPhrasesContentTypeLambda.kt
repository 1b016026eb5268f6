/*
 * Maps an index to the content type that contentType gives for the item at that index.
 */
package com.example.toka.data.screens

internal class LessonLearnedPhrasesContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
