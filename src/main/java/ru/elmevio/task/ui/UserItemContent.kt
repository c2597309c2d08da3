/*
 * Renders one entry of a lazy list of user profiles. It looks up the profile at the given index
 * and shows it as an avatar followed by its surname, with a divider after the row. Tapping the row
 * passes that same profile to the click callback.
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.elmevio.task.model.UserProfile

/**
 * Контент элемента списка.
 */
private class UserItemContent(
    private val items: List<UserProfile>,
    private val onUserClick: (UserProfile) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val profile = items[index]

        // Because clickable comes before padding, the padded area is part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onUserClick(profile) }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarPlaceholder(profile = profile, size = 38.dp)
            Spacer(Modifier.width(12.dp))
            // Only the surname labels the row.
            Text(
                text = profile.surname,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The divider is outside the Row, so it gets no row padding and is not part of the
        // clickable area.
        Divider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
