/*
 * Checks that an empty database opens the welcome screen, and prints every text the screen shows.
 */
package com.example.toka

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

class StartTest : AppTest() {
    /** Also the README's start command: it prints what the first screen shows. */
    @Test
    fun emptyDatabaseOpensWelcome() {
        waitFor("Вас приветствует TOKa!")
        assertShown("Начать")
        // Walks the unmerged semantics tree level by level. generateSequence stops at the first
        // level with no children, and each node's text parts are printed on one line.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
                .forEach { println("Экран: " + it.joinToString(" ")) }
        }
    }
}
