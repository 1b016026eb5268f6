/*
 * Lists the phrases of one lesson that loadLearnedPhrases returns and lets the user send them back
 * to study. The phrase list lives in one MutableState that is loaded once per lesson id. That same
 * holder, the database and the coroutine scope go both to the row content and to
 * refreshLearnedPhrases behind the bottom button. LearnedPhraseItem draws one phrase over its
 * translation as a tappable card.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import kotlinx.coroutines.launch

/**
 * Mode 5: the lesson's learned phrases. Tapping one returns it to study; the button below returns
 * them all.
 */
@Composable
fun LessonLearnedPhrasesScreen(
    modifier: Modifier = Modifier,
    lessonTitle: String,
    lessonId: Long,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    val db = AppDatabase.getDatabase(LocalContext.current)
    val coroutineScope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var, because the holder itself is
    // passed to the row content and to refreshLearnedPhrases.
    val phrases = remember { mutableStateOf<List<PhraseEntity>>(emptyList()) }
    // Loading is tracked apart from the list, because an empty list alone cannot tell "not loaded
    // yet" from "no learned phrases".
    var isLoading by remember { mutableStateOf(true) }

    // Keyed by lessonId, so the list is loaded again only when another lesson is shown; the
    // coroutine is cancelled if the screen leaves composition.
    LaunchedEffect(lessonId) {
        phrases.value = loadLearnedPhrases(db, lessonId)
        isLoading = false
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = lessonTitle, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Text(
            text = "Выученные фразы: ${phrases.value.size}. Тап по фразе вернёт её в изучение.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Read once, so the count, the rows and the button's enabled flag all use the same list in
        // this composition.
        val items = phrases.value
        if (isLoading) {
            Text("Загрузка...", modifier = Modifier.weight(1f))
        } else if (items.isEmpty()) {
            Text("Выученных фраз пока нет", modifier = Modifier.weight(1f))
        } else {
            // The item content is the compiled lambda class of this list, handed the composer.
            val itemContent = LessonLearnedPhrasesItemContent(items, coroutineScope, db, lessonId, phrases)
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // No key is given, so rows are identified by their position in items.
                items(
                    count = items.size,
                    contentType = LessonLearnedPhrasesContentTypeLambda(LessonLearnedPhrasesDefaultKey, items)
                ) { index ->
                    itemContent.invoke(this, index, currentComposer, 0)
                }
            }
        }
        // The button is also disabled while loading, because the list starts empty. The launch
        // runs in the remembered scope, so it is cancelled when the screen leaves.
        Button(
            onClick = { coroutineScope.launch { refreshLearnedPhrases(db, lessonId, phrases) } },
            enabled = items.isNotEmpty()
        ) { Text("Вернуть все в изучение") }
        LessonNavigationRow(onNavigateToCourses, onNavigateToLessons, onNavigateToModes)
    }
}

/**
 * One learned phrase with its translation; a tap returns it to study.
 */
@Composable
fun LearnedPhraseItem(
    phrase: PhraseEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // clickable comes before padding, so the whole card, padding included, takes the tap.
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
            Text(text = phrase.phrase, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            Text(text = phrase.translation, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
