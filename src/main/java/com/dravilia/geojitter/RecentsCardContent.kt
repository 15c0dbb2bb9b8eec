/*
 * Lists the model's recent strings as tappable rows inside a column, with one row per entry in
 * model.recents. Tapping a row passes that string to model.useRecent, and every row stops
 * responding while model.busy is true, so no recent can be started during ongoing work.
 */
package com.dravilia.geojitter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class RecentsCardContent(private val model: AppModel) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        model.recents.forEachIndexed { index, recent ->
            if (index > 0) HorizontalDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !model.busy) { model.useRecent(recent) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so its null description leaves the row text as the only
                // thing accessibility services announce.
                Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // Long entries are cut to one line with an ellipsis, which keeps every row the
                // same height.
                Text(recent, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
