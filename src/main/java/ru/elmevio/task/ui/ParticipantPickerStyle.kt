/*
 * Builds the participant picker's UI pieces: a typography wrapper, a search field and a selectable
 * participant row. ParticipantPickerStyle lowers each listed text style by one sp, so the field
 * and rows take smaller text when they are placed inside it, because both read their styles from
 * MaterialTheme.typography. The row draws its own icon on a Canvas, sized from the body text. The
 * icon shows either a check in a circle or a cross, depending on selection, with its colour set by
 * the enabled flag.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.elmevio.task.ui.theme.ElmevioColors

@Composable
fun ParticipantPickerStyle(content: @Composable () -> Unit) {
    val base = MaterialTheme.typography
    val typography = base.copy(
        headlineSmall = base.headlineSmall.smaller(),
        titleLarge = base.titleLarge.smaller(),
        bodyLarge = base.bodyLarge.smaller(),
        bodyMedium = base.bodyMedium.smaller(),
        bodySmall = base.bodySmall.smaller(),
        labelLarge = base.labelLarge.smaller(),
        labelMedium = base.labelMedium.smaller(),
        labelSmall = base.labelSmall.smaller(),
    )
    // Only typography is passed, so colours and shapes come from the enclosing MaterialTheme.
    MaterialTheme(typography = typography, content = content)
}

private fun TextStyle.smaller(): TextStyle {
    // Subtracts one from the numeric value and rebuilds it in sp, e.g. 16sp becomes 15sp.
    return copy(fontSize = (fontSize.value - 1f).sp)
}

@Composable
fun ParticipantSearchField(query: String, onChange: (String) -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = taskInputShape,
        color = ElmevioColors.background,
        shadowElevation = 4.dp,
    ) {
        BasicTextField(
            query,
            // Line breaks (e.g. from paste) are turned into spaces to keep the query on one line
            { onChange(it.replace('\n', ' ').replace('\r', ' ')) },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .padding(horizontal = 18.dp, vertical = 16.dp)
                .semantics { contentDescription = "Поиск участников" },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = ElmevioColors.text),
            singleLine = true,
            decorationBox = { field ->
                Box {
                    // The placeholder shows only while the query is empty. It is drawn before
                    // field() so the cursor and typed text sit above it.
                    if (query.isEmpty()) {
                        Text("Поиск участников", color = ElmevioColors.secondary, style = MaterialTheme.typography.bodyLarge)
                    }
                    field()
                }
            },
        )
    }
}

@Composable
fun ParticipantChoiceRow(name: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The same verb feeds both the click label and the icon's description, so assistive text
    // always matches the current state.
    val action = if (selected) "Убрать" else "Выбрать"
    val style = MaterialTheme.typography.bodyMedium
    // The icon scales with the body font, e.g. a 13sp style gives 9.36sp, converted to dp through
    // the current density.
    val iconSize = with(LocalDensity.current) { (style.fontSize.value * 0.72f).sp.toDp() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClickLabel = "$action: $name", role = Role.Checkbox, onClick = onClick)
            .semantics(mergeDescendants = true) {
                this.selected = selected
                stateDescription = if (selected) "Выбран" else "Не выбран"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
        // The minimum 48dp box keeps the touch area large while the drawn icon stays small and
        // centred.
        Box(modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp), contentAlignment = Alignment.Center) {
            Canvas(
                modifier = Modifier
                    .size(iconSize)
                    .semantics { contentDescription = "$action: $name" },
            ) {
                // Disabled wins over selection, so a disabled selected row is grey, not the error
                // colour.
                val color = when {
                    !enabled -> ElmevioColors.disabled
                    selected -> ElmevioColors.error
                    else -> ElmevioColors.success
                }
                // The stroke is 12% of the shorter side, e.g. a 30px canvas gives 3.6px.
                val stroke = size.minDimension * 0.12f
                if (selected) {
                    // The two corner-to-corner lines form a cross. Round caps reach half a stroke
                    // past the canvas edge.
                    drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), stroke, StrokeCap.Round)
                    drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), stroke, StrokeCap.Round)
                } else {
                    // The radius is reduced by a full stroke so the ring's outer edge meets the
                    // bounds: 30px with a 3.6px stroke gives radius 13.2, plus half the stroke
                    // makes 15.
                    drawCircle(color, radius = (size.minDimension - stroke) / 2, style = Stroke(width = stroke))
                    // The check is two segments in fractions of the canvas: down from (0.25, 0.50)
                    // to (0.43, 0.68), then up to (0.76, 0.32).
                    drawLine(color, Offset(size.width * 0.25f, size.height * 0.50f), Offset(size.width * 0.43f, size.height * 0.68f), stroke, StrokeCap.Round)
                    drawLine(color, Offset(size.width * 0.43f, size.height * 0.68f), Offset(size.width * 0.76f, size.height * 0.32f), stroke, StrokeCap.Round)
                }
            }
        }
    }
}
