/*
 * Key function that ignores its item and always returns null.
 */
package com.example.toka.data.screens

object CoursesItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
