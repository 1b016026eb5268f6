/*
 * Maps a list index to the key of the course there; an out-of-range index throws.
 */
package com.example.toka.data.screens

import com.example.toka.data.dao.CourseWithStats

class CoursesItemsKeyLookup(private val key: (CourseWithStats) -> Any, private val items: List<CourseWithStats>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
