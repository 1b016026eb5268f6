package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The three ways back of every lesson screen: the course list, the course's lessons and this
 * lesson's modes.
 */
@Composable
internal fun LessonNavigationRow(
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(onClick = onNavigateToCourses, modifier = Modifier.weight(1f)) { Text("Курсы") }
        Button(onClick = onNavigateToLessons, modifier = Modifier.weight(1f)) { Text("Уроки") }
        Button(onClick = onNavigateToModes, modifier = Modifier.weight(1f)) { Text("Режимы") }
    }
}

/**
 * The user's word for a stored front side mode; an unknown mode reads as "phrase".
 */
internal fun frontSideModeLabel(mode: String): String = when (mode) {
    "translation" -> "Переводы"
    "mixed" -> "Смешанно"
    else -> "Фразы"
}
