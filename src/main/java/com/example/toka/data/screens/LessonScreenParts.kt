package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The three ways back of every lesson screen: the course list, the course's lessons and this
 * lesson's modes.
 */
@Composable
internal fun LessonNavigationRow(
    onMainClick: () -> Unit,
    onCoursesClick: () -> Unit,
    onLessonsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(onClick = onMainClick, modifier = Modifier.weight(1f)) { Text("Курсы") }
        Button(onClick = onCoursesClick, modifier = Modifier.weight(1f)) { Text("Уроки") }
        Button(onClick = onLessonsClick, modifier = Modifier.weight(1f)) { Text("Режимы") }
    }
}

/**
 * A labelled card that opens a dropdown of the options; the caller maps the chosen label to its
 * own value.
 */
@Composable
internal fun LessonMenu(
    label: String,
    selectedValue: String,
    options: List<String>,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.clickable { expanded = true }.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            Text(
                text = selectedValue,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onSelected(option); expanded = false })
            }
        }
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
