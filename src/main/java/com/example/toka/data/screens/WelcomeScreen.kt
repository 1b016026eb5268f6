/*
 * Shows a centered greeting and a start button. Pressing the button copies the bundled demo.zip
 * asset into app storage and hands that copy to ImportLessonsFromZipUseCase. The import callbacks
 * are turned into the caller's onFirstCourseImported and onError lambdas. The copy must finish
 * before the import call, because the importer receives the copied file rather than the asset
 * stream.
 */
package com.example.toka.data.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.usecase.ImportLessonsFromZipUseCase
import java.io.File

@Composable
fun WelcomeScreen(
    modifier: Modifier = Modifier,
    onFirstCourseImported: () -> Unit,
    onError: (String) -> Unit
) {
    // Read during composition because the click handler runs outside it but still needs the
    // context for assets, storage directories and the database.
    val context = LocalContext.current

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Вас приветствует TOKa!",
                style = MaterialTheme.typography.headlineMedium
            )

            Button(
                onClick = {
                    try {
                        // копируем demo.zip из assets в filesDir
                        val tempZip = File(context.filesDir, "demo.zip")
                        // Both streams are closed by use even when copying throws, and an existing
                        // demo.zip in filesDir is overwritten.
                        context.assets.open("demo.zip").use { input ->
                            tempZip.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }

                        val db = AppDatabase.getDatabase(context)

                        // импортируем demo.zip
                        ImportLessonsFromZipUseCase.importZipFile(
                            db,
                            context.filesDir,
                            context.cacheDir,
                            tempZip,
                            object : ImportLessonsFromZipUseCase.Callback {
                                // Each reported lesson triggers onFirstCourseImported, and the
                                // title is ignored.
                                override fun onLessonImported(title: String) {
                                    onFirstCourseImported()
                                }

                                override fun onError(message: String) {
                                    onError("Ошибка: $message")
                                }

                                // Progress messages are dropped.
                                override fun onInfo(message: String) {}
                            }
                        )

                    } catch (e: Exception) {
                        // Any exception from the copy, the database lookup or the import call
                        // lands here and is reported with this one message.
                        onError("Файл demo.zip не найден в assets")
                    }
                }
            ) {
                Text("Начать")
            }
        }
    }
}
