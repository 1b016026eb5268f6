/*
 * Shows a lesson's mode menu: the lesson title, a prompt with a "?" help button, seven full-width
 * mode buttons, and two buttons pinned to the bottom that lead to the course and lesson lists. The
 * screen does no navigation itself; every button hands its click straight to a lambda supplied by
 * the caller. Its only local state is a help flag. The "?" button sets it, and the dialog's
 * dismiss and OK actions clear it. While the flag is true, an AlertDialog describing the modes is
 * composed over the layout.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * None of the nine callbacks has a default, so callers must wire every button. The modifier
 * parameter is applied only to the outer Box, while the inner layouts start from a fresh Modifier.
 */
@Composable
fun ModeSelectionScreen(
    modifier: Modifier = Modifier,
    courseId: Long,
    courseName: String,
    lessonId: Long,
    lessonTitle: String,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToPhraseList: () -> Unit,
    onNavigateToFlashcards: () -> Unit,
    onNavigateToWordSubstitution: () -> Unit,
    onNavigateToWriting: () -> Unit,
    onNavigateToLearnedPhrases: () -> Unit,
    onNavigateToTest: () -> Unit,
    onNavigateToResult: () -> Unit
) {
    // remember keeps the flag across recompositions but not across configuration changes, because
    // it is not rememberSaveable, so rotating the device closes an open help dialog.
    var showHelp by remember { mutableStateOf(false) }

    // A Box layers its children instead of stacking them. The mode Column is placed first and the
    // bottom Row, aligned to BottomCenter, is drawn over the same full-screen area, so a tall
    // enough Column would run under it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Arrangement.Top packs the title, prompt and buttons from the top edge. The 16dp
        // horizontal padding matches the bottom Row, so the left and right edges of both button
        // groups line up.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Заголовок
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = lessonTitle,
                    style = MaterialTheme.typography.headlineSmall
                )
            }

            // SpaceBetween pushes the prompt text to the left edge and the "?" button to the right
            // edge of the same line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 1.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Выберите режим разучивания:",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 1.dp, bottom = 1.dp)
                )

                // This only sets the flag; the dialog appears on the next recomposition through
                // the showHelp check at the end of the function.
                TextButton(onClick = { showHelp = true }) { Text("?") }
            }

            // 7 кнопок режимов
            Button(
                onClick = onNavigateToPhraseList,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "1. Изучение фраз")
            }

            Button(
                onClick = onNavigateToFlashcards,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "2. Флеш-карточки")
            }

            Button(
                onClick = onNavigateToWordSubstitution,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "3. Подстановка слов")
            }

            Button(
                onClick = onNavigateToWriting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "4. Написание")
            }

            Button(
                onClick = onNavigateToLearnedPhrases,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "5. Изученные фразы")
            }

            Button(
                onClick = onNavigateToTest,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp)
            ) {
                Text(text = "6. Тест")
            }

            // The last button gets 32dp of bottom padding instead of the 4dp vertical padding used
            // by the other six, which leaves extra room below the list.
            Button(
                onClick = onNavigateToResult,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 32.dp)
            ) {
                Text(text = "7. Результат")
            }
        }


        // Кнопки внизу (Курсы / Уроки)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp,vertical = 16.dp)
                .align(Alignment.BottomCenter),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Both buttons carry weight 1f, so they split whatever width remains after the padding
            // and the 16dp gap. For example, on a 360dp screen the Row's content is 360 − 32 =
            // 328dp, and removing the 16dp gap leaves 312dp, or 156dp per button.
            Button(
                onClick = onNavigateToCourses,
                modifier = Modifier.weight(1f)
            ) { Text("Курсы") }

            Button(
                onClick = onNavigateToLessons,
                modifier = Modifier.weight(1f)
            ) { Text("Уроки") }
        }
    }

    // AlertDialog с подсказкой
    if (showHelp) {
        // Tapping outside or pressing back triggers onDismissRequest, and OK has its own handler;
        // both clear the same flag. The body text lists the seven modes in the same order and
        // numbering as the buttons, so renaming a mode means editing this string too.
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) { Text("OK") }
            },
            title = { Text("Как пользоваться режимами") },
            text = {
                Text(
                    "1. Изучение фраз: чтение и перевод фраз\n" +
                            "2. Флеш-карточки: быстрое повторение\n" +
                            "3. Подстановка слов: заполняем пропуски\n" +
                            "4. Написание: ручное вписывание перевода\n" +
                            "5. Изученные фразы: список уже выученных\n" +
                            "6. Тест: проверка знаний по уроку\n" +
                            "7. Результат: показываем статистику"
                )
            }
        )
    }
}
