/*
 * Shared Compose pieces for the app's screens: the theme over the C palette, a loader for
 * repository reads, width checks, buttons, fields, rows, panels, dialogs and a date-range bar.
 * load is the one piece that changes over time. It gives a screen a State that starts as null, is
 * filled by a call on the IO dispatcher, and is filled again when a caller key or App.tick
 * changes. PageHeader reads localBack, which a host provides, to decide whether a back arrow
 * appears. RangeBar keeps the chosen Range and reports millisecond bounds through Repo.dayRange,
 * computed either by rangeOf or by the custom date picker.
 */
package com.cyretix.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Money
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's Material theme over the [C] palette. */
@Composable
fun BataTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = C.brick, onPrimary = C.on(C.brick), secondary = C.indigo, onSecondary = C.on(C.indigo),
        background = C.bg, onBackground = C.ink, surface = C.surface, onSurface = C.ink, error = C.red,
    ),
    content = content,
)

/**
 * Runs [block] off the main thread and holds its result; null while the first load runs or when
 * it fails. It runs again when one of [keys] changes or [App.tick] moves (after every write).
 */
@Composable
fun <T> load(vararg keys: Any?, block: suspend () -> T): State<T?> {
    // The tick value is read here and passed as the last produceState key. A change in it cancels
    // the running producer and starts a new one, just as a change in any of the caller's keys
    // does.
    val tick = App.tick
    // produceState remembers its state without keys. When the keys change, the old result stays
    // visible until the new block finishes, so a reload does not flash back to null. Only the very
    // first load shows null.
    return produceState<T?>(null, *keys, tick) {
        // runCatching turns any exception from block into null. A failed reload therefore replaces
        // an earlier good result with null, which screens show as empty through orEmpty().
        value = withContext(Dispatchers.IO) { runCatching { block() }.getOrNull() }
    }
}

/** The back action of the section on screen; null at the home section. */
val localBack = compositionLocalOf<(() -> Unit)?> { null }

/**
 * Compares the screen width in dp with 600: a width of 600 counts as wide, and 599 does not.
 */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/**
 * Uses a 900 dp threshold, so any large screen is also wide by isWide.
 */
@Composable
fun isLarge(): Boolean = LocalConfiguration.current.screenWidthDp >= 900

@Composable
private fun ButtonContent(text: String, icon: ImageVector?) {
    // When an icon is given, it is drawn at 18 dp with a 6 dp gap before the label. With a null
    // icon, only the text is shown.
    if (icon != null) { Icon(icon, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)) }
    Text(text, fontWeight = FontWeight.SemiBold)
}

/**
 * Filled button at least 44 dp tall. The text and icon colour comes from C.on(color), so the label
 * keeps contrast with whatever fill the caller passes.
 */
@Composable
fun PrimaryButton(
    text: String, modifier: Modifier = Modifier, icon: ImageVector? = null, color: Color = C.brick,
    enabled: Boolean = true, onClick: () -> Unit,
) = Button(onClick, modifier.heightIn(min = 44.dp), enabled = enabled, shape = RoundedCornerShape(8.dp),
    colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = C.on(color))) { ButtonContent(text, icon) }

/**
 * Outlined button whose border is always C.line. Here color only tints the text and icon.
 */
@Composable
fun GhostButton(
    text: String, modifier: Modifier = Modifier, icon: ImageVector? = null, color: Color = C.ink,
    enabled: Boolean = true, onClick: () -> Unit,
) = OutlinedButton(onClick, modifier, enabled = enabled, shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, C.line),
    colors = ButtonDefaults.outlinedButtonColors(contentColor = color)) { ButtonContent(text, icon) }

/**
 * Always fills the width with 4 dp of vertical padding. The field is single-line only when
 * singleLine is true and lines is 1, so lines = 2 gives a multi-line field even with the default
 * singleLine. An explicit keyboard takes precedence over numeric.
 */
@Composable
fun Field(
    label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier,
    numeric: Boolean = false, singleLine: Boolean = true, placeholder: String? = null, lines: Int = 1,
    keyboard: KeyboardOptions? = null,
) = OutlinedTextField(
    value, onValueChange, modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) },
    placeholder = placeholder?.let { { Text(it) } }, singleLine = singleLine && lines == 1, minLines = lines,
    keyboardOptions = keyboard ?: if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
)

/** Rupiah amount field: shows "12.500", hands on the parsed digits. */
@Composable
fun MoneyField(label: String, value: Long, onChange: (Long) -> Unit) =
    Field(label, if (value == 0L) "" else Money.dots(value), { onChange(Money.parse(it)) }, numeric = true)

/**
 * The label takes all leftover width through weight(1f), which pushes the value to the right edge.
 * A null fontFamily leaves the theme's font unless mono is set.
 */
@Composable
fun KV(label: String, value: String, bold: Boolean = false, valueColor: Color = C.ink, mono: Boolean = false) =
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = C.muted)
        Text(value, color = valueColor, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = if (mono) FontFamily.Monospace else null)
    }

/**
 * RoundedCornerShape(50) means corners of 50 percent, so the background is a capsule around the
 * padded text.
 */
@Composable
fun Pill(text: String, color: Color) = Text(text, Modifier.background(color, RoundedCornerShape(50))
    .padding(horizontal = 8.dp, vertical = 2.dp), color = C.on(color), style = MaterialTheme.typography.labelMedium)

/**
 * Modifier order matters here. The outer vertical padding sits outside the clip, so the gap
 * between panels is not coloured. The click area is added after the background but before the
 * inner padding, so the whole rounded panel responds, and it is only clickable when onClick is not
 * null.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier, padding: Dp = 14.dp, onClick: (() -> Unit)? = null, color: Color = C.surface,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(color)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(padding),
    content = content,
)

/**
 * The content scrolls vertically so long forms fit. The confirm button does not close the dialog
 * by itself, so the caller's onConfirm must clear whatever state shows it. extra is placed before
 * "Batal" in the dismiss row.
 */
@Composable
fun FormDialog(
    title: String, onDismiss: () -> Unit, onConfirm: () -> Unit, confirmEnabled: Boolean = true,
    confirmLabel: String = "Simpan", extra: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss, title = { Text(title) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
    confirmButton = { TextButton(onConfirm, enabled = confirmEnabled) { Text(confirmLabel, fontWeight = FontWeight.Bold) } },
    dismissButton = { Row { extra?.invoke(); TextButton(onDismiss) { Text("Batal", color = C.muted) } } },
)

/** Asks before an action; confirming runs [onConfirm] and closes the dialog. */
@Composable
fun ConfirmDialog(
    title: String, body: String, confirm: String = "Ya", destructive: Boolean = false,
    onDismiss: () -> Unit, onConfirm: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss, title = { Text(title) }, text = { Text(body) },
    confirmButton = { TextButton({ onConfirm(); onDismiss() }) {
        // Only the label colour changes for destructive actions, to C.red. The dismiss button
        // stays muted either way.
        Text(confirm, color = if (destructive) C.red else C.ink, fontWeight = FontWeight.Bold) } },
    dismissButton = { TextButton(onDismiss) { Text("Batal", color = C.muted) } },
)

/**
 * The text is shown upper-cased, for example "Menu" becomes "MENU". Kotlin's uppercase() does not
 * depend on the device locale.
 */
@Composable
fun SectionLabel(text: String) = Text(text.uppercase(), Modifier.padding(top = 14.dp, bottom = 6.dp),
    color = C.muted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)

/** A section's title row, with a back arrow where [localBack] gives one and the section's actions. */
@Composable
fun PageHeader(title: String, subtitle: String? = null, actions: @Composable RowScope.() -> Unit = {}) =
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The arrow appears only when localBack provides a non-null action, and tapping it calls
        // that action.
        localBack.current?.let { back -> IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = C.ink) } }
        // The title column takes the remaining width, so the actions row always sits at the right
        // end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = C.ink)
            // The subtitle line is skipped for null and for blank strings such as "  ".
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = C.muted, style = MaterialTheme.typography.bodySmall)
        }
        // The caller's actions are laid out in one row with 8 dp between them.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }

/**
 * Centred placeholder for empty lists: an optional 40 dp icon above the text, both in C.faint.
 */
@Composable
fun Empty(text: String, icon: ImageVector? = null) =
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (icon != null) Icon(icon, null, Modifier.size(40.dp), tint = C.faint)
        Text(text, color = C.faint, textAlign = TextAlign.Center)
    }

/**
 * The tile is not stretched to full width. Callers size it through modifier, for example with
 * weight inside a Row. The sub line is drawn only when sub is not null.
 */
@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier, color: Color = C.ink, sub: String? = null) =
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(C.surface).padding(12.dp)) {
        Text(label, color = C.muted, style = MaterialTheme.typography.labelMedium)
        Text(value, color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (sub != null) Text(sub, color = C.faint, style = MaterialTheme.typography.bodySmall)
    }

/**
 * Tapping anywhere on the row toggles by passing !checked. The Switch reports through the same
 * onChange, so both paths give the same result.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the leftover width, which keeps the switch at the end of the row.
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }

/**
 * Scrolls sideways, so a long set of chips stays on one line instead of being squeezed.
 */
@Composable
fun ChoiceRow(content: @Composable RowScope.() -> Unit) = Row(
    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp), content = content,
)

/**
 * A selected chip is filled with C.brick and its label uses the matching contrast colour.
 */
@Composable
fun Choice(label: String, selected: Boolean, onClick: () -> Unit) = FilterChip(selected, onClick, label = { Text(label) },
    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = C.brick, selectedLabelColor = C.on(C.brick)))

/** A list to pick one of [items] from; picking closes it. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> PickDialog(
    title: String, items: List<T>, label: (T) -> String, sub: ((T) -> String?)? = null,
    onDismiss: () -> Unit, onPick: (T) -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss, title = { Text(title) },
    text = {
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            // Rows are built by index. Their content type comes from PickDialogNullContentType,
            // which returns null for every item. The typed label, sub and onPick lambdas are cast
            // to Any? forms, which is why the function carries the unchecked-cast suppression.
            items(items.size, contentType = PickDialogContentType(PickDialogNullContentType, items)) { i ->
                PickDialogItem(items, i, onPick as (Any?) -> Unit, onDismiss, label as (Any?) -> String, sub as ((Any?) -> String?)?)
            }
            // With no items, the list shows an Empty notice instead, and "Tutup" still closes the
            // dialog.
            if (items.isEmpty()) item { Empty("Tidak ada data") }
        }
    },
    confirmButton = { TextButton(onDismiss) { Text("Tutup") } },
)

/** The millisecond bounds of [r], local days, counted from [now]. CUSTOM starts as today. */
fun rangeOf(r: Range, now: Long = System.currentTimeMillis()): Pair<Long, Long> {
    // A default-time-zone calendar set to now. Each branch below moves it in place before taking
    // its timestamp.
    val c = Calendar.getInstance().apply { timeInMillis = now }
    // Moves to day 1 first, then counts the days of that month. For example, February of a
    // non-leap year gives a 28-day span starting on the 1st.
    fun month() = Repo.dayRange(c.apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis, c.getActualMaximum(Calendar.DAY_OF_MONTH))
    return when (r) {
        // CUSTOM falls back to today here. RangeBar supplies the real custom bounds from its date
        // picker.
        Range.TODAY, Range.CUSTOM -> Repo.dayRange(now)
        // Steps back one calendar day, so on March 1 this covers the last day of February.
        Range.YESTERDAY -> Repo.dayRange(c.apply { add(Calendar.DATE, -1) }.timeInMillis)
        // Going back six days and spanning seven gives the last seven days including today. On a
        // Wednesday, that is last Thursday through today.
        Range.WEEK -> Repo.dayRange(c.apply { add(Calendar.DATE, -6) }.timeInMillis, 7)
        Range.MONTH -> month()
        // The month is moved back before month() sets day 1. On March 31, the add lands on the
        // last day of February and then day 1 gives February 1 through the end of February.
        Range.LAST_MONTH -> { c.add(Calendar.MONTH, -1); month() }
    }
}

/** The ranges of [Range] as chips; CUSTOM asks for the first and last day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeBar(initial: Range = Range.TODAY, onChange: (Pair<Long, Long>) -> Unit) {
    // The chosen range is kept with rememberSaveable. The picker flag uses plain remember, so it
    // starts false again after recreation.
    var selected by rememberSaveable { mutableStateOf(initial) }
    var picking by remember { mutableStateOf(false) }
    ChoiceRow {
        // One chip per Range entry, in declaration order. Tapping CUSTOM only opens the picker and
        // leaves the selection unchanged. Any other chip becomes selected and reports its bounds
        // at once.
        Range.entries.forEach { r ->
            Choice(r.label, r == selected) { if (r == Range.CUSTOM) picking = true else { selected = r; onChange(rangeOf(r)) } }
        }
    }
    // The dialog exists only while picking is true.
    if (picking) {
        // The picker state is remembered inside this branch. Closing the dialog drops it, so each
        // opening starts with no dates chosen.
        val state = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton({
                    // With no start date chosen, confirming reports nothing and just closes the
                    // picker.
                    state.selectedStartDateMillis?.let { start ->
                        // The picker gives UTC midnights; the range is the same dates, local.
                        val end = state.selectedEndDateMillis ?: start
                        // The year, month and day are read in UTC, where the picker's midnight
                        // lies. Reading them in a zone such as UTC−5 would land on the previous
                        // evening and shift the range back a day.
                        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = start }
                        // clear() zeroes every field before the date is set, so the result is
                        // local midnight of the picked day.
                        val local = Calendar.getInstance().apply {
                            clear(); set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
                        }
                        // The CUSTOM chip becomes selected only after a start date has been
                        // applied.
                        selected = Range.CUSTOM
                        // The day count is the whole-day gap plus one. Picking January 3 to
                        // January 5 gives 2 + 1 = 3 days. A start with no end gives 1 day, and
                        // because both values are UTC midnights the division is exact.
                        onChange(Repo.dayRange(local.timeInMillis, ((end - start) / 86_400_000L).toInt() + 1))
                    }
                    // The picker closes whether or not a range was applied.
                    picking = false
                }) { Text("Pakai") }
            },
            dismissButton = { TextButton({ picking = false }) { Text("Batal") } },
        ) { DateRangePicker(state, Modifier.weight(1f)) }
    }
}
