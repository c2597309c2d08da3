/*
 * Supplies Compose pieces that take their data as parameters and report user actions through
 * callbacks, leaving screen state with the callers. Only two keep local state: the top bar
 * remembers whether its menu is open, and the birthday field holds typed text until it forms a
 * date. Both avatar composables derive their letters through InitialsAvatar, and the text fields
 * share appInputShape. The formatter at the end is plain Kotlin and needs no composition.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import ru.elmevio.task.R
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.viewmodel.BottomNavigationAction

// Small composables and values shared by the team screens and the task screens.

/** The one shape of input fields, under the three names the screens use. */
val appInputShape: Shape = RoundedCornerShape(12.dp)
/**
 * Both properties would get the JVM getter getAppInputShape. The JvmName gives this one another
 * name so the two getters do not clash.
 */
@get:JvmName("getAppInputShapeAlias")
val AppInputShape: Shape = appInputShape
/**
 * All three names refer to the same Shape instance, so changing appInputShape changes every field
 * that uses any of them.
 */
val taskInputShape: Shape = appInputShape

/**
 * Top bar of the work screens: navigation slot (search or back), title, the report action when
 * given, and a menu with team settings (admins only), account settings, help and logout.
 */
@Composable
internal fun WorkTopBar(
    title: String,
    isAdmin: Boolean,
    navigationIcon: TopBarNavigationIcon,
    onNavigationClick: () -> Unit,
    onTeamSettings: () -> Unit,
    onAccountSettings: () -> Unit,
    onHelp: () -> Unit,
    onLogout: () -> Unit,
    onReport: (() -> Unit)? = null,
) {
    // remember keeps menuOpen across recompositions, but it resets to closed whenever the bar
    // enters composition again.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // NONE draws no button, only a 12 dp spacer, so onNavigationClick is then never called.
        when (navigationIcon) {
            TopBarNavigationIcon.SEARCH -> IconButton(onClick = onNavigationClick) {
                Icon(Icons.Filled.Search, contentDescription = "Поиск")
            }
            TopBarNavigationIcon.BACK -> IconButton(onClick = onNavigationClick) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
            }
            TopBarNavigationIcon.NONE -> Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title whatever width the icons leave, which pushes the report and
        // menu buttons to the end.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        // When onReport is null, which is the default, no report button is drawn.
        onReport?.let { report ->
            IconButton(onClick = report) {
                Icon(Icons.Filled.DateRange, contentDescription = "Отчёт")
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Меню")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // For non-admins the company-settings entry is absent, so this menu cannot reach
                // onTeamSettings.
                if (isAdmin) {
                    // Every item sets menuOpen to false before running its callback, so the menu
                    // is already marked shut when the callback runs.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.company_settings)) },
                        onClick = { menuOpen = false; onTeamSettings() },
                    )
                }
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.account_settings)) },
                    onClick = { menuOpen = false; onAccountSettings() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.help)) },
                    onClick = { menuOpen = false; onHelp() },
                )
                // The menu asks for no confirmation itself, so onLogout runs as soon as the item
                // is tapped.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.logout_confirm)) },
                    onClick = { menuOpen = false; onLogout() },
                )
            }
        }
    }
}

/** A list row: avatar (initials), title, optional switch; a tap on the row calls onMoreClick. */
@Composable
fun WorkListItem(
    avatar: String,
    title: String,
    showEnabledSwitch: Boolean,
    onMoreClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onMoreClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsAvatar(text = title, size = 38.dp)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // The switch is display-only: it always shows on, and with onCheckedChange null the user
        // cannot toggle it.
        if (showEnabledSwitch) Switch(checked = true, onCheckedChange = null)
    }
}

/** Bottom bar with the single home action. */
@Composable
fun BottomOnlyNavigationBar(
    selectedAction: BottomNavigationAction,
    onActionClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        IconButton(onClick = onActionClick) {
            // Only HOME tints the icon with the primary colour; any other selectedAction uses
            // onSurfaceVariant. A tap calls onActionClick either way.
            Icon(
                Icons.Filled.Home,
                contentDescription = "Домой",
                tint = if (selectedAction == BottomNavigationAction.HOME) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A titled section whose content shows only while expanded; a tap on the title calls onClick. */
@Composable
fun AccordionSection(
    title: String,
    expanded: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The arrow points up while expanded. With a null contentDescription, accessibility
            // services announce only the title.
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
            )
        }
        // While collapsed, content is not composed at all, so anything remembered inside it is
        // lost when the section closes.
        if (expanded) {
            Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), content = content)
        }
    }
}

/** A labelled switch. */
@Composable
fun RoleToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // When enabled is false, taps do not reach onChange, and the label part of the row is not
        // clickable in either case.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** A short notice telling why a control is locked. */
@Composable
fun ConstraintText(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A round avatar with the first letters of up to two words of text. */
@Composable
fun InitialsAvatar(text: String, size: Dp) {
    // Example: "  team north east " is trimmed and split on whitespace runs into team, north and
    // east. The first two are kept, giving "TN". A blank text leaves nothing after filtering, so
    // the circle shows no letters.
    val initials = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
    Box(
        modifier = Modifier.size(size).background(MaterialTheme.colorScheme.primary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 40% of the diameter, so a 38 dp avatar gets 15.2 sp. Because the number
        // is used as sp, a larger system font scale grows the letters but not the circle.
        Text(initials, color = MaterialTheme.colorScheme.onPrimary, fontSize = (size.value * 0.4f).sp)
    }
}

/** The legacy app's avatar for a profile: its surname's initials. */
@Composable
fun AvatarPlaceholder(profile: UserProfile, size: Dp) {
    // Only the surname is used, so a one-word surname gives one letter and a surname of two or
    // more words gives two.
    InitialsAvatar(text = profile.surname, size = size)
}

@Composable
fun PhoneField(value: String, onChange: (String) -> Unit, enabled: Boolean) {
    // The field keeps no text of its own, so typed characters appear only if the caller feeds
    // onChange back into value. KeyboardType.Phone only picks the keyboard; any text, including
    // pasted letters, reaches onChange unchecked.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.phone)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        shape = appInputShape,
    )
}

/**
 * Birthday typed as ДД.ММ.ГГГГ. A complete valid date is handed on, a cleared field hands on null;
 * partial text stays local until it forms a date. A complete but impossible date (31.04.1995) is
 * shown as wrong and reported through onInvalid, so it is not saved as no birthday.
 */
@Composable
fun BirthdayField(value: Date?, onChange: (Date?) -> Unit, enabled: Boolean, onInvalid: (Boolean) -> Unit) {
    // isLenient = false makes parse reject impossible dates such as 31.04.1995 instead of rolling
    // them over into the next month.
    val format = remember { SimpleDateFormat("dd.MM.yyyy", Locale.US).apply { isLenient = false } }
    // Keyed on value: a new date from the caller replaces whatever is being typed, while partial
    // input such as 12.0 survives recomposition as long as value stays the same.
    var text by remember(value) { mutableStateOf(value?.let(format::format).orEmpty()) }
    // invalid is true only for exactly ten characters after trimming that fail to parse. For
    // example, 31.04.1995 is flagged, while 31.04.199 is not, because shorter text is never
    // marked.
    val invalid = text.trim().length == 10 && runCatching { format.parse(text.trim()) }.isFailure
    // The effect restarts only when invalid flips, so onInvalid is called once on entry and then
    // once per change, not on every keystroke.
    LaunchedEffect(invalid) { onInvalid(invalid) }
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            text = input
            if (input.isBlank()) {
                onChange(null)
            } else if (input.trim().length == 10) {
                // Text of any other length, and ten characters that fail to parse, call nothing,
                // so the caller keeps its previous date until the input changes.
                runCatching { format.parse(input.trim()) }.getOrNull()?.let(onChange)
            }
        },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Дата рождения (ДД.ММ.ГГГГ)") },
        isError = invalid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = appInputShape,
    )
}

/** A yes/no confirmation: onConfirm on confirm, onDismiss on cancel or outside tap. */
@Composable
fun TaskConfirmation(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Neither button hides the dialog; it stays until the caller stops composing it. The confirm
    // label is fixed text, while the cancel label comes from resources and follows the app locale.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Подтвердить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** An ISO-8601 instant as a Russian date and time in the team's time zone; unparsable text as is. */
fun formatRuByTeam(value: String, timezoneName: String): String =
    runCatching {
        // Instant.parse needs a complete ISO instant with Z or an offset. A bad instant or an
        // unknown zone name throws, and runCatching then returns value unchanged. The formatter is
        // built anew on every call.
        DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))
            .format(Instant.parse(value).atZone(ZoneId.of(timezoneName)))
    }.getOrDefault(value)
