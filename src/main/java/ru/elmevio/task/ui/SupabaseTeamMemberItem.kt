/*
 * Draws one row of a lazy team-member list. It looks up the summary by index and shows an avatar
 * and the surname. A tap anywhere on the row reports that summary through onMemberTasks, and a
 * divider follows the row.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.elmevio.task.team.TeamMemberSummary

private class SupabaseTeamMemberItem(
    private val items: List<TeamMemberSummary>,
    private val onMemberTasks: (TeamMemberSummary) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, so the lazy list's item count has to match
        // items, or this lookup throws.
        val summary = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onMemberTasks(summary) }) // Открыть задачи участника.
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar gets the full surname as its text, and InitialsAvatar decides what to
            // draw from it.
            InitialsAvatar(
                text = summary.surname,
                size = 38.dp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = summary.surname,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The divider is a sibling of the Row, so it is neither clickable nor padded.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
