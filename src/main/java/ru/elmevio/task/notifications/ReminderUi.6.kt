package ru.elmevio.task.notifications

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.elmevio.task.ui.theme.ElmevioColors

// Draws a tappable icon with its label and plays a reveal animation on first show.
@Composable
private fun ReminderAction(
    label: String,
    iconRes: Int,
    tint: Color,
    enabled: Boolean,
    modifier: Modifier,
    order: Int,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val reveal = remember { Animatable(0f) }
    val view = LocalView.current
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Keyed on Unit, the reveal runs once per entry into composition and is not replayed when
    // order changes.
    LaunchedEffect(Unit) {
        val durationScale = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        // A scale of 0 means animations are off, so the action is shown fully at once instead of
        // waiting and tweening.
        if (durationScale == 0f) {
            reveal.snapTo(1f)
        } else {
            // Staggers the reveal by position, scaled by the system animation speed. For example,
            // order 2 waits 330 ms at scale 1 and 165 ms at scale 0.5.
            delay(((260 + order * 35) * durationScale).toLong())
            reveal.animateTo(1f, reminderTween())
        }
    }
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(
                enabled = enabled,
                onClickLabel = label,
                onClick = {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                },
            )
            .semantics(mergeDescendants = true) { contentDescription = label },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .graphicsLayer {
                    // Reading reveal inside graphicsLayer means each animation frame only redraws
                    // the layer and does not recompose.
                    val remaining = 1f - reveal.value
                    translationX = 24.dp.toPx() * remaining
                    // The drop is quadratic, so the icon eases in from a screen height below. At
                    // reveal 0.5 it sits a quarter screen down and 12 dp to the right.
                    translationY = screenHeight.toPx() * remaining * remaining
                    alpha = reveal.value
                }
                .shadow(elevation = 5.dp, shape = CircleShape)
                .background(
                    color = if (highlighted) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        ElmevioColors.softGray
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the merged Column semantics already announce the
            // label.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (enabled) tint else ElmevioColors.disabled,
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = (MaterialTheme.typography.labelSmall.fontSize.value - 1).sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}
