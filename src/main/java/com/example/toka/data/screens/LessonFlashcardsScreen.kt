/*
 * Shows a lesson's unlearned phrases as flip cards, one at a time, with a learned-count header,
 * three settings menus, speech buttons, paging and navigation. LessonFlashcardsScreen owns all
 * state: a LaunchedEffect keyed on lesson, sort order and limit loads the counts and the card list
 * from the phrase DAO on the IO dispatcher. Starring a card writes the learned flag and repeats
 * the same sort-and-limit reload. FlashcardItem renders the current card from the chosen
 * front-side mode and the flip flag, and sends taps back through callbacks, while PhraseImage
 * reads the picture from app-internal storage. Menu choices are saved through LearningPreferences
 * and read back from there as initial state.
 */
package com.example.toka.data.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.toka.data.db.AppDatabase
import com.example.toka.data.lessonimporter.model.PhraseEntity
import com.example.toka.data.preferences.LearningPreferences
import com.example.toka.data.tts.TtsManager
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран изучения фраз "Карточки".
 * Функционал:
 * - Загрузка всех фраз урока и списка выученных
 * - Фильтрация: исключение выученных из карточек, показ по 5/10/15/Все
 * - Сортировка: Алфавит (А→Я) или Случайно
 * - Лицевая сторона: фраза, перевод или смешанно (50/50 для каждой фразы)
 * - Звезда для отметки фразы как выученной
 * - Навигация: кнопки для перемещения между карточками и экранами
 * - Счётчик выученных фраз
 */
@Composable
fun LessonFlashcardsScreen(
    modifier: Modifier = Modifier,
    courseName: String,
    lessonTitle: String,
    lessonId: Long,
    courseId: Long,
    courseLanguage: String,
    onNavigateToCourses: () -> Unit,
    onNavigateToLessons: () -> Unit,
    onNavigateToModes: () -> Unit
) {
    // Context is needed both for the database and for the LearningPreferences reads and writes in
    // the menus.
    val context = LocalContext.current
    // Not remembered, so getDatabase runs on each recomposition; every DAO call below, including
    // those inside the effect and the star coroutine, goes through this db value.
    val db = AppDatabase.getDatabase(context)
    // Scope tied to this composable; the mark-as-learned reload runs in it, so that coroutine is
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Состояния
    var phrases by remember { mutableStateOf(mutableStateListOf<PhraseEntity>()) }
    // Count of all phrases in the lesson, learned or not; together with learnedPhraseCount it
    // forms the header ratio and decides which empty-state message appears.
    var totalPhraseCount by remember { mutableStateOf(0) }
    // Number of phrases flagged learned; refreshed by the load effect and again by updateProgress
    // after every star tap.
    var learnedPhraseCount by remember { mutableStateOf(0) }
    // Starts true so the first frame shows the loading text rather than the empty-list message
    // before the first query finishes.
    var isLoading by remember { mutableStateOf(true) }
    
    // Настройки режимов
    var sortOrder by remember { mutableStateOf(LearningPreferences.getSortOrder(context)) }
    // The menu writes 5, 10, 15, or -1 for all; the loader only trims when the value is above
    // zero, so -1 keeps every unlearned phrase.
    var limit by remember { mutableStateOf(LearningPreferences.getLimit(context)) }
    // Holds phrase, translation or mixed as written by the menu; any other value is labelled and
    // rendered as phrase. It is not a key of the loading effect, so switching it never reloads the
    // cards.
    var frontSideMode by remember { mutableStateOf(LearningPreferences.getFrontSideMode(context)) }
    
    // Индекс текущей карточки
    var currentCardIndex by remember { mutableStateOf(0) }
    // Переворот карточки - сброс при смене фразы
    var isFlipped by remember { mutableStateOf(false) }
    
    // Для смешанного режима: храним, какая сторона лицевая для каждой фразы
    var frontSideIsPhrase by remember { mutableStateOf(mutableMapOf<Long, Boolean>()) }
    
    // Состояние для показа диалога помощи
    var showHelp by remember { mutableStateOf(false) }
    
    /**
     * Обновляет счётчики (выученные/всего)
     */
    suspend fun updateProgress() {
        // Counts by loading the full lists; used after starring a card, where the learned total
        // has just changed while the card list is reloaded separately.
        val allPhrases = db.phraseDao().getByLesson(lessonId)
        totalPhraseCount = allPhrases.size
        
        val learnedPhrases = db.phraseDao().getLearnedPhrases(lessonId)
        learnedPhraseCount = learnedPhrases.size
    }
    
    // Загружаем данные
    LaunchedEffect(lessonId, sortOrder, limit) {
        // Set on every rerun, so changing sort order or limit briefly replaces the card area with
        // the loading text.
        isLoading = true
        try {
            // Загружаем все фразы для подсчёта
            val allPhrases = withContext(Dispatchers.IO) {
                // Each query is wrapped in withContext(Dispatchers.IO) so the DAO runs off the
                // main thread, while the state writes happen back in the effect's own context.
                db.phraseDao().getByLesson(lessonId)
            }
            totalPhraseCount = allPhrases.size
            
            // Загружаем выученные фразы
            val learnedPhrases = withContext(Dispatchers.IO) {
                db.phraseDao().getLearnedPhrases(lessonId)
            }
            learnedPhraseCount = learnedPhrases.size
            
            // Загружаем невыученные фразы с лимитом и сортировкой
            val unlearnedPhrases = withContext(Dispatchers.IO) {
                // Only unlearned phrases become cards; sorting and the limit are applied here in
                // memory, so the limit cuts the sorted list rather than the stored order, and an
                // unknown sortOrder keeps the DAO order.
                var result = db.phraseDao().getUnlearnedPhrases(lessonId)
                
                // Применяем сортировку
                result = when (sortOrder) {
                    "alphabet" -> {
                        // Uses String natural order on the phrase text, which compares character
                        // codes, so uppercase letters sort before lowercase ones.
                        result.sortedBy { it.phrase }
                    }
                    "random" -> {
                        // A new shuffle happens on every load, so rerunning the effect changes the
                        // card order each time.
                        result.shuffled()
                    }
                    else -> result // иначе исходный порядок
                }
                
                // Применяем лимит
                if (limit > 0) {
                    // Example: 23 unlearned phrases with limit 10 give cards for the first 10
                    // after sorting; with 4 unlearned, take(10) just returns all 4.
                    result = result.take(limit)
                }
                
                result
            }
            
            // The same state list is cleared and refilled rather than replaced, so Compose sees
            // the change through the snapshot list itself.
            phrases.clear()
            phrases.addAll(unlearnedPhrases)
            
            // Для смешанного режима устанавливаем случайные состояния для каждой фразы
            if (frontSideMode == "mixed") {
                // Old entries are dropped so the map only holds ids of the current cards, and each
                // current card gets an independent coin flip.
                frontSideIsPhrase.clear()
                phrases.forEach { phrase ->
                    // 50/50 шанс: фраза или перевод на лицевой стороне
                    frontSideIsPhrase[phrase.id] = Random.nextBoolean()
                }
            }
            
            // Сбрасываем на первую карточку
            currentCardIndex = 0
            // The index returns to the first card and the card shows its front again, because the
            // old index may point past the new, shorter list.
            isFlipped = false
        } catch (e: Exception) {
            // Ошибка загрузки: экран остаётся с текущими данными
        } finally {
            // Runs on success and on a caught exception alike, so the loading text never stays on
            // screen after a failed query.
            isLoading = false
        }
    }
    
    // Box stacks its children, so the navigation column composed later is drawn over the bottom of
    // the main column, and the help dialog appears above both.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The card gets weight(1f) inside this column, so it fills whatever height the title,
        // header and menus leave.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Название урока
            Text(
                text = lessonTitle,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )
            
            // Счётчик выученных фраз вверху слева и кнопка помощи вверху справа
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // These counts come from the last load or updateProgress call, not from the
                // filtered card list, so a limit of 5 does not change them.
                Text(
                    text = "Выучено: $learnedPhraseCount / $totalPhraseCount",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
                
                // Кнопка помощи справа вверху
                TextButton(
                    onClick = { showHelp = true },
                    modifier = Modifier.padding(end = 4.dp)
                ) {
                    // Tapping only sets showHelp; the dialog itself is composed at the end of the
                    // outer Box.
                    Text(
                        text = "🎮",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.secondary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // Меню выбора режимов
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Порядок (Алфавит/Случайно)
                MenuButton(
                    label = "Порядок",
                    selectedValue = if (sortOrder == "alphabet") "А→Я" else "Случайно",
                    options = listOf("А→Я", "Случайно"),
                    onSelected = { option ->
                        val newOrder = if (option == "А→Я") "alphabet" else "random"
                        sortOrder = newOrder
                        LearningPreferences.setSortOrder(context, newOrder)
                    },
                    modifier = Modifier.weight(1f)
                )
                
                // Количество (по 5/10/15/Все)
                MenuButton(
                    label = "Сколько",
                    selectedValue = if (limit == -1) "Все" else limit.toString(),
                    options = listOf("по 5", "по 10", "по 15", "Все"),
                    onSelected = { option ->
                        val newLimit = when (option) {
                            "по 5" -> 5
                            "по 10" -> 10
                            "по 15" -> 15
                            "Все" -> -1
                            else -> 5
                        }
                        limit = newLimit
                        LearningPreferences.setLimit(context, newLimit)
                    },
                    modifier = Modifier.weight(1f)
                )
                
                // Режим (Фразы/Переводы/Смешанно)
                MenuButton(
                    label = "Изучаем:",
                    selectedValue = when (frontSideMode) {
                        "phrase" -> "Фразы"
                        "translation" -> "Переводы"
                        "mixed" -> "Смешанно"
                        else -> "Фразы"
                    },
                    options = listOf("Фразы", "Переводы", "Смешанно"),
                    onSelected = { option ->
                        val newMode = when (option) {
                            "Фразы" -> "phrase"
                            "Переводы" -> "translation"
                            "Смешанно" -> "mixed"
                            else -> "phrase"
                        }
                        frontSideMode = newMode
                        LearningPreferences.setFrontSideMode(context, newMode)
                        
                        // Используем актуальный список фраз для пересоздания состояний сторон
                        if (newMode == "mixed") {
                            // Mode changes do not rerun the loading effect, so the mixed sides are
                            // re-rolled here from the cards already loaded. Switching to phrase or
                            // translation leaves the old map in place, and FlashcardItem ignores
                            // it outside mixed mode.
                            frontSideIsPhrase.clear()
                            phrases.forEach { phrase ->
                                frontSideIsPhrase[phrase.id] = Random.nextBoolean()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            
            // Содержимое карточек
            if (isLoading) {
                // Shown for the initial load and each effect rerun; starring a card reloads
                // without touching isLoading, so the current card stays visible during that
                // reload.
                Text(
                    text = "Загрузка карточек...",
                    modifier = Modifier.padding(vertical = 32.dp)
                )
            } else if (phrases.isEmpty()) {
                // Выученные фразы или нет фраз
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Equal counts mean every phrase in the lesson is marked learned, which is
                        // why no unlearned cards came back; any other empty case gets the neutral
                        // message below.
                        if (learnedPhraseCount == totalPhraseCount) {
                            Text(
                                text = "Все фразы выучены! 👏",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = "Перейдите на экран «Выученные фразы»",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        } else {
                            Text(
                                text = "Нет фраз для изучения",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            } else {
                // Текущая карточка - занимаем доступное место
                val currentPhrase = phrases.getOrNull(currentCardIndex)
                // getOrNull returns null for an index past the end, so nothing is drawn instead of
                // the list access throwing.
                if (currentPhrase != null) {
                    // isMixedPhraseFirst falls back to true when the map has no entry for this id,
                    // showing the phrase first as in phrase mode. The star callback captures
                    // currentPhrase from this composition, so it marks the card that was shown
                    // when tapped.
                    FlashcardItem(
                        phrase = currentPhrase,
                        courseId = courseId,
                        courseName = courseName,
                        courseLanguage = courseLanguage,
                        isFlipped = isFlipped,
                        frontSideMode = frontSideMode,
                        isMixedPhraseFirst = frontSideIsPhrase[currentPhrase.id] ?: true,
                        onFlipClick = { isFlipped = !isFlipped },
                        onMarkAsLearned = {
                            coroutineScope.launch {
                                // Помечаем фразу как выученную
                                withContext(Dispatchers.IO) {
                                    // The learned flag is written first, so the count and
                                    // unlearned queries that follow already exclude this phrase.
                                    db.phraseDao().updateLearnedStatus(currentPhrase.id, true)
                                }
                                
                                // Обновляем счётчики
                                updateProgress()
                                
                                // Перезагружаем список фраз
                                val newUnlearnedPhrases = withContext(Dispatchers.IO) {
                                    // Repeats the loader's sort and limit with the current
                                    // sortOrder and limit, so the refreshed list matches what the
                                    // effect would build; in random order the cards are
                                    // reshuffled.
                                    var result = db.phraseDao().getUnlearnedPhrases(lessonId)
                                    result = when (sortOrder) {
                                        "alphabet" -> result.sortedBy { it.phrase }
                                        "random" -> result.shuffled()
                                        else -> result
                                    }
                                    if (limit > 0) {
                                        result = result.take(limit)
                                    }
                                    result
                                }
                                
                                // Refilled in place as in the effect; with a limit, another
                                // unlearned phrase can move in to keep the count, for example
                                // limit 5 with 8 unlearned still yields 5 cards.
                                phrases.clear()
                                phrases.addAll(newUnlearnedPhrases)
                                
                                // Для смешанного режима устанавливаем новые состояния
                                if (frontSideMode == "mixed") {
                                    // Every remaining card gets a fresh coin flip, so a card
                                    // already seen may switch its front side.
                                    frontSideIsPhrase.clear()
                                    phrases.forEach { phrase ->
                                        frontSideIsPhrase[phrase.id] = Random.nextBoolean()
                                    }
                                }
                                
                                // Корректируем индекс текущей карточки
                                if (currentCardIndex >= phrases.size && phrases.isNotEmpty()) {
                                    // Only an index past the end is moved back; otherwise it
                                    // stays, so in alphabetical order the next phrase slides into
                                    // the same position. Example: with 3 cards, starring the one
                                    // at index 2 leaves 2 cards and the index becomes 1. If none
                                    // remain, the index is left as is and the empty-state branch
                                    // shows instead.
                                    currentCardIndex = phrases.size - 1
                                }
                                
                                // Сбрасываем состояние переворота
                                isFlipped = false
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    )
                }
            }
        }
        
        // Кнопки навигации - снизу экрана
        if (!isLoading && phrases.isNotEmpty()) {
            // Shown only when there are cards to page through, which also keeps the wrap-around
            // below from setting the index to -1 on an empty list.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Кнопки Влево/Вправо
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Кнопка "← Влево"
                    Button(
                        onClick = {
                            if (currentCardIndex > 0) {
                                // Example with 3 cards: index 2 goes to 1, and index 0 wraps to 2.
                                currentCardIndex--
                            } else {
                                // Закольцовываем: переходим на последнюю
                                currentCardIndex = phrases.size - 1
                            }
                            isFlipped = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        PreviousButtonContent()
                    }
                    
                    // Кнопка "Вправо →"
                    Button(
                        onClick = {
                            if (currentCardIndex < phrases.size - 1) {
                                // Example with 3 cards: index 2 wraps to 0; with a single card
                                // both buttons keep index 0 and only turn the card back to its
                                // front.
                                currentCardIndex++
                            } else {
                                // Закольцовываем: переходим на первую
                                currentCardIndex = 0
                            }
                            isFlipped = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        NextButtonContent()
                    }
                }
                
                // Три кнопки навигации
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Кнопка "🏠" - к списку курсов
                    Button(
                        onClick = onNavigateToCourses,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The navigation lambdas are passed straight through; settings and learned
                        // flags are already written when they change, so leaving needs no extra
                        // step here.
                        CoursesButtonContent()
                    }
                    
                    // Кнопка "📚" - к списку уроков
                    Button(
                        onClick = onNavigateToLessons,
                        modifier = Modifier.weight(1f)
                    ) {
                        LessonsButtonContent()
                    }
                    
                    // Кнопка "🧩" - к режимам изучения
                    Button(
                        onClick = onNavigateToModes,
                        modifier = Modifier.weight(1f)
                    ) {
                        ModesButtonContent()
                    }
                }
            }
        }
        
        // Диалог помощи
        if (showHelp) {
            // Both the confirm button and dismissing outside the dialog clear showHelp, the only
            // flag that keeps it visible.
            AlertDialog(
                onDismissRequest = { showHelp = false },
                confirmButton = {
                    TextButton(onClick = { showHelp = false }) {
                        // The dialog's only button; its onClick hides the dialog the same way as
                        // dismissing it.
                        DismissButtonContent()
                    }
                },
                title = { HelpDialogTitle() },
                text = { HelpDialogText() }
            )
        }
    }
}

/**
 * Карточка с фразой/переводом.
 * Правила:
 * - Лицевая сторона: фраза или перевод в зависимости от режима
 * - Нажатие на карточку переворачивает её
 * - На стороне с фразой показаны кнопки обычного и медленного озвучивания
 * - Звезда отмечает фразу как выученную
 */
@Composable
private fun FlashcardItem(
    phrase: PhraseEntity,
    courseId: Long,
    courseName: String,
    courseLanguage: String,
    isFlipped: Boolean,
    frontSideMode: String,
    isMixedPhraseFirst: Boolean,
    onFlipClick: () -> Unit,
    onMarkAsLearned: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Определяем, что показывать на передней стороне (сначала)
    val isFrontPhrase = when (frontSideMode) {
        "phrase" -> true
        "translation" -> false
        "mixed" -> isMixedPhraseFirst
        else -> true
    }
    
    // Both sides are chosen together from isFrontPhrase, so the back always shows whichever of
    // phrase and translation the front did not.
    val frontContent = if (isFrontPhrase) phrase.phrase else phrase.translation
    val backContent = if (isFrontPhrase) phrase.translation else phrase.phrase
    
    // Что показывать на лицевой стороне
    // The image always goes with the phrase text, whichever side that is on.
    val shouldShowImageOnFront = isFrontPhrase
    
    // А что на обратной
    val shouldShowImageOnBack = !isFrontPhrase
    
    // Состояние воспроизведения
    val context = LocalContext.current
    // remember keeps the same TtsManager across recompositions instead of calling getInstance each
    // time.
    val ttsManager = remember { TtsManager.getInstance(context) }
    // The MutableState objects are kept as values so the same holders can be handed to the speak
    // functions, while the delegated vars below read and write them locally.
    val isSpeakingState = remember { mutableStateOf(false) }
    var isSpeaking by isSpeakingState
    val isSlowState = remember { mutableStateOf(false) }
    var isSlow by isSlowState
    // Speech coroutines launched here belong to this card's composition and are cancelled when it
    // leaves.
    val coroutineScope = rememberCoroutineScope()
    
    // Определяем текст и изображение в зависимости от стороны
    val text: String
    val showImage: Boolean
    val hint: String
    
    // isFlipped comes from the screen and is reset there on paging, loading and starring, so each
    // newly shown card opens on its front side.
    if (!isFlipped) {
        text = frontContent
        showImage = shouldShowImageOnFront
        hint = "Переведите"
    } else {
        text = backContent
        showImage = shouldShowImageOnBack
        hint = "Это перевод"
    }
    
    // Проверяем, есть ли изображение для отображения
    val hasImage = showImage && phrase.imageFileName != null

    // hasImage requires both the phrase side and a non-null file name. The whole card is clickable
    // for flipping, while the speech icons and the star inside have clickable handlers of their
    // own.
    Card(
        modifier = modifier
            .clickable { onFlipClick() },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Изображение (если есть и разрешено для этой стороны)
                if (hasImage) {
                    // Fixed 200 by 150 dp frame; the bottom padding is applied inside that size,
                    // so the picture itself gets 134 dp of height.
                    PhraseImage(
                        courseId = courseId,
                        courseName = courseName,
                        imageFileName = phrase.imageFileName,
                        modifier = Modifier
                            .width(200.dp)
                            .height(150.dp)
                            .padding(bottom = 16.dp)
                    )
                }
                
                // Текст фразы/перевода
                Text(
                    text = text,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                
                // Кнопки озвучивания - на той стороне, где показана фраза
                if ((isFrontPhrase && !isFlipped) || (!isFrontPhrase && isFlipped)) {
                    // Same condition as showImage: true when the visible text is the phrase, that
                    // is the front of a phrase-first card or the back of a translation-first one.
                    Row(
                        modifier = Modifier.padding(bottom = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Кнопка обычного воспроизведения 🔊
                        Text(
                            text = "🔊",
                            style = MaterialTheme.typography.titleMedium,
                            color = if (isSpeaking && !isSlow) 
                                MaterialTheme.colorScheme.primary 
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .size(24.dp)
                                .clickable {
                                    // State is set before the call so the icon turns primary right
                                    // away; finally clears isSpeaking whether the speech returns,
                                    // throws or is cancelled.
                                    coroutineScope.launch {
                                        isSlow = false
                                        isSpeaking = true
                                        try {
                                            // isSpeakingState and isSlowState are the same holders
                                            // behind isSpeaking and isSlow, passed on as objects
                                            // rather than values.
                                            speakPhraseNormal(ttsManager, phrase, courseLanguage, courseId, context, isSpeakingState, isSlowState)
                                        } finally {
                                            isSpeaking = false
                                        }
                                    }
                                }
                        )
                        Text(
                            text = "Озвучить фразу",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp, end = 16.dp)
                        )
                        
                        // Кнопка медленного воспроизведения 🐌
                        Text(
                            text = "🐌",
                            style = MaterialTheme.typography.titleMedium,
                            color = if (isSpeaking && isSlow) 
                                MaterialTheme.colorScheme.primary 
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .size(24.dp)
                                .clickable {
                                    // Mirrors the normal button with isSlow set to true, which
                                    // moves the primary highlight to the snail icon.
                                    coroutineScope.launch {
                                        isSlow = true
                                        isSpeaking = true
                                        try {
                                            speakPhraseSlow(ttsManager, phrase, courseLanguage, courseId, context, isSpeakingState, isSlowState)
                                        } finally {
                                            isSpeaking = false
                                        }
                                    }
                                }
                        )
                        // An empty text with start padding adds 4 dp after the snail icon, in the
                        // place where the normal button has its label.
                        Text(
                            text = "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
                
                // Подсказка
                Text(
                    text = hint,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                
                // Звезда "Отметить как выученное"
                Text(
                    text = "☆",
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .clickable { onMarkAsLearned() }
                        .padding(top = 4.dp)
                )
            }
        }
    }
}

/**
 * Загружает изображение фразы из внутренней памяти приложения.
 * Путь: <filesDir>/courses_images/<CourseName>_<courseId>/<imageFileName>
 * Поддерживает кириллицу в названии курса.
 */
@Composable
private fun PhraseImage(
    courseId: Long,
    courseName: String,
    imageFileName: String,
    modifier: Modifier = Modifier
) {
    // filesDir comes from this context; the file is looked up and decoded each time this
    // composable runs, with no remembered result.
    val context = LocalContext.current
    
    // Очищаем название курса от спецсимволов, но ОСТАВЛЯЕМ кириллицу
    // Regex: удаляем все символы кроме букв (латиница и кириллица), цифр и пробелов;
    // пробелы затем заменяются подчеркиваниями
    val sanitizedCourseName = courseName
        .replace(Regex("[^a-zA-Z0-9а-яА-ЯёЁ\\s]"), "")
        .replace(" ", "_")
        .replace(Regex("_+"), "_")
        .trim('_')
    
    // Формируем путь к файлу: CourseName_courseId/imageFileName
    val imagePath = "courses_images/${sanitizedCourseName}_$courseId/$imageFileName"
    // Example: course "Испанский: A1 (база)" with id 7 becomes "Испанский_A1_база", giving
    // filesDir/courses_images/Испанский_A1_база_7/ plus the file name; runs of underscores
    // collapse to one and edge underscores are trimmed.
    val imageFile = File(context.filesDir, imagePath)
    
    // A missing file and a file that fails to decode both end in the same placeholder box, sized
    // by the caller's modifier.
    if (imageFile.exists()) {
        // decodeFile returns null for data it cannot decode, and runCatching turns any thrown
        // exception into null as well, so both reach the placeholder branch.
        val bitmap = runCatching {
            BitmapFactory.decodeFile(imageFile.absolutePath)
        }.getOrNull()
        
        if (bitmap != null) {
            // asImageBitmap wraps the Android bitmap for Compose; the caller's modifier sets the
            // frame.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Изображение к фразе",
                modifier = modifier
            )
        } else {
            Box(
                modifier = modifier,
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "🖼️",
                    style = MaterialTheme.typography.displaySmall
                )
            }
        }
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "🖼️",
                style = MaterialTheme.typography.displaySmall
            )
        }
    }
}

/**
 * These small composables only hold fixed labels for buttons and the help dialog; each is used at
 * exactly one call site in LessonFlashcardsScreen.
 */
@Composable
private fun PreviousButtonContent() {
    Text("← Влево")
}

@Composable
private fun NextButtonContent() {
    Text("Вправо →")
}

@Composable
private fun CoursesButtonContent() {
    Text("🏠")
}

@Composable
private fun LessonsButtonContent() {
    Text("📚")
}

@Composable
private fun ModesButtonContent() {
    Text("🧩")
}

@Composable
private fun DismissButtonContent() {
    Text("Понятно")
}

@Composable
private fun HelpDialogTitle() {
    Text("Флеш-карточки")
}

/**
 * The rules of the screen's KDoc, told to the user.
 */
@Composable
private fun HelpDialogText() {
    // The text lists the same limits, orders, modes and buttons the screen offers, so it has to be
    // changed along with any menu option or button.
    Text(
        "• Карточки — невыученные фразы урока, по 5, 10, 15 или все.\n" +
            "• Порядок: по алфавиту (А→Я) или случайно.\n" +
            "• Изучаем: на лицевой стороне фраза, перевод или смешанно (для каждой фразы случайно).\n" +
            "• Нажмите на карточку, чтобы перевернуть её.\n" +
            "• 🔊 и 🐌 озвучивают фразу обычно и медленно.\n" +
            "• ← Влево и Вправо → листают карточки по кругу.\n" +
            "• ☆ отмечает фразу как выученную.\n" +
            "• 🏠 — курсы, 📚 — уроки, 🧩 — режимы."
    )
}
