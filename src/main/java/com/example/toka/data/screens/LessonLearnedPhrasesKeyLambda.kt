/*
 * Maps an index to key(items[index]). An out-of-range index throws.
 */
package com.example.toka.data.screens

private class LessonLearnedPhrasesKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
