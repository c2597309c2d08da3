/*
 * Renders a task card's row of round action buttons: history, discussion with its count, an
 * optional done action and save. TaskCardActions gives every button the same weight, so they share
 * the row width equally. TaskRoundAction draws each one as a shadowed circular icon above a
 * centred caption. The enabled flag controls both clickability and the grey disabled tint. The row
 * keeps no state; every behaviour comes in through caller lambdas.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.elmevio.task.R
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * actionsEnabled gates only history and discussion, while done and save have their own flags, so
 * each of those can be disabled independently. The doneDescription parameter defaults to
 * doneLabel.
 */
@Composable
fun TaskCardActions(
    discussionCount: Int,
    showDone: Boolean,
    doneEnabled: Boolean,
    onHistory: () -> Unit,
    onDiscussion: () -> Unit,
    onCompleteAsAuthor: () -> Unit,
    saveEnabled: Boolean = true,
    actionsEnabled: Boolean = true,
    onSave: () -> Unit = {},
    doneLabel: String = "Выполнено",
    doneDescription: String = doneLabel
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        TaskRoundAction(
            "История",
            R.drawable.ic_task_history,
            ElmevioColors.accent,
            actionsEnabled,
            Modifier.weight(1f),
            onClick = onHistory
        )
        // The discussion count is appended in parentheses to the caption, so a count of 3 shows
        // "(3)" after the word.
        TaskRoundAction(
            "Обсуждение ($discussionCount)",
            R.drawable.ic_task_discussion,
            ElmevioColors.accent,
            actionsEnabled,
            Modifier.weight(1f),
            onClick = onDiscussion
        )
        // All weights are 1f, so hiding done gives each of the three remaining buttons a third of
        // the width instead of a quarter.
        if (showDone) {
            TaskRoundAction(
                doneLabel,
                R.drawable.ic_reminder_done,
                ElmevioColors.success,
                doneEnabled,
                Modifier.weight(1f),
                doneDescription,
                onClick = onCompleteAsAuthor
            )
        }
        // Save draws on a fixed light grey circle rather than the theme surface. Its onSave
        // callback defaults to a no-op.
        TaskRoundAction(
            "Сохранить",
            R.drawable.ic_task_save,
            ElmevioColors.secondary,
            saveEnabled,
            Modifier.weight(1f),
            background = Color(0xFFEEEEEE),
            onClick = onSave
        )
    }
}

/**
 * A null background falls back to the theme's surface colour. The description parameter defaults
 * to the visible label.
 */
@Composable
fun TaskRoundAction(
    label:String,
    iconRes:Int,
    tint: Color,
    enabled:Boolean,
    modifier:Modifier,
    description: String = label,
    background: Color? = null,
    onClick:()->Unit
) {
    Column(
        modifier.heightIn(min = 48.dp).clickable(enabled = enabled, onClickLabel = description, onClick = onClick).semantics(mergeDescendants = true){contentDescription=description},
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(48.dp).shadow(5.dp, CircleShape).background(background ?: MaterialTheme.colorScheme.surface, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description of its own because the merged column semantics
            // already carry one.
            Icon(
                painterResource(iconRes),
                null,
                Modifier.size(28.dp),
                tint = if (enabled) tint else ElmevioColors.disabled
            )
        }
        Spacer(Modifier.height(4.dp))
        // The disabled caption uses the same disabled colour as the icon, so both grey out
        // together.
        Text(
            label,
            color = if (enabled) ElmevioColors.text else ElmevioColors.disabled,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp),
            textAlign = TextAlign.Center
        )
    }
}
