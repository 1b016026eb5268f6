/*
 * Renders a lesson result summary: a bold learned-of-total line, the percentage under it and, only
 * once a phrase is learned, a reminder that regular repetition strengthens memory. The counts are
 * read from two MutableState holders during composition, so changing them recomposes the text. The
 * percentage is a plain Int fixed at construction and is shown as given. Content is a ColumnScope
 * extension, so it must be called from inside a Column's content.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.toka.data.lessonimporter.model.PhraseEntity

class LessonResultCardContent(
    private val percentage: Int,
    private val learnedPhrases: MutableState<List<PhraseEntity>>,
    private val totalPhrases: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The learned count is the list's size: 3 learned phrases out of 10 reads "Выучено: 3
            // из 10 фраз".
            Text(
                text = "Выучено: ${learnedPhrases.value.size} из ${totalPhrases.value} фраз",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "($percentage%)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Skipped when the learned list is empty, so a zero result shows only the counts.
            if (learnedPhrases.value.isNotEmpty()) {
                Text(
                    text = "Регулярное повторение укрепляет память",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
