/*
 * Draws three line icons on a Canvas and defines two colours. Every measure is a fraction of the
 * canvas, so each icon scales with its modifier's size, and the stroke is always a twelfth of the
 * smaller side.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import ru.elmevio.task.ui.theme.ElmevioColors

// The line icons and colours of the older app's top bar (ElmevioTaskAppSlots).

val TopBarIconColor: Color = ElmevioColors.Heading

val UrgentPriorityColor: Color = ElmevioColors.Error

/** A circle with a question mark. */
@Composable
fun HelpCircleIcon(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        // The ring's radius is half the side minus a whole stroke, so the stroke, centred on the
        // path, stays inside: a 24-pixel side gives stroke 2 and radius 10.
        val stroke = size.minDimension / 12
        drawCircle(color, radius = size.minDimension / 2 - stroke, style = Stroke(stroke))
        val c = center
        val r = size.minDimension / 8
        // The hook's box is centred 1.5 r above the centre; sweeping 270 degrees clockwise from
        // the left ends at its bottom point, c.y - 0.5 r, where the stem starts.
        drawArc(color, 180f, 270f, false, Offset(c.x - r, c.y - 2.5f * r), Size(2 * r, 2 * r), style = Stroke(stroke))
        drawLine(color, Offset(c.x, c.y - 0.5f * r), Offset(c.x, c.y + 0.6f * r), stroke)
        drawCircle(color, radius = stroke, center = Offset(c.x, c.y + 1.8f * r))
    }
}

/** [count] heads and shoulders side by side, drawn in lines. */
@Composable
fun PeopleLineIcon(count: Int, color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val stroke = size.minDimension / 12
        // A count of 0 makes step infinite and the loop empty, so nothing is drawn; width 20 with
        // count 2 gives step 10 and figures centred at 5 and 15.
        val step = size.width / count
        for (i in 0 until count) {
            val x = step * (i + 0.5f)
            val head = minOf(step, size.height) / 5
            drawCircle(color, radius = head, center = Offset(x, size.height * 0.3f), style = Stroke(stroke))
            // Only the oval's upper half is drawn, so the shoulders end at 0.95 of the height
            // although the oval reaches past the bottom.
            drawArc(color, 180f, 180f, false, Offset(x - 2 * head, size.height * 0.55f), Size(4 * head, size.height * 0.8f), style = Stroke(stroke))
        }
    }
}

/** A door frame with an arrow leaving it. */
@Composable
fun LogoutLineIcon(color: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        // Only the smaller side is used, so on a non-square canvas the icon fills the top-left
        // square.
        val s = size.minDimension
        val stroke = s / 12
        drawLine(color, Offset(s * 0.55f, s * 0.15f), Offset(s * 0.15f, s * 0.15f), stroke)
        drawLine(color, Offset(s * 0.15f, s * 0.15f), Offset(s * 0.15f, s * 0.85f), stroke)
        drawLine(color, Offset(s * 0.15f, s * 0.85f), Offset(s * 0.55f, s * 0.85f), stroke)
        // This shaft and the two strokes below all end at (0.9 s, 0.5 s), the arrow tip, past the
        // frame's open right side.
        drawLine(color, Offset(s * 0.4f, s * 0.5f), Offset(s * 0.9f, s * 0.5f), stroke)
        drawLine(color, Offset(s * 0.75f, s * 0.35f), Offset(s * 0.9f, s * 0.5f), stroke)
        drawLine(color, Offset(s * 0.75f, s * 0.65f), Offset(s * 0.9f, s * 0.5f), stroke)
    }
}
