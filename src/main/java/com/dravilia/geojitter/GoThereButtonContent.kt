/*
 * Supplies the content of the go-there button as a composable slot that reads model.busy on every
 * composition, so the button swaps between a spinner and its label whenever that state changes.
 */
package com.dravilia.geojitter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Row content for the go-there button. The slot receiver rowScope is never used.
 */
internal class GoThereButtonContent(private val model: AppModel) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // While busy, a small fixed-white spinner replaces the label, no matter what the theme
        // colours are.
        if (model.busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = Color.White,
            )
        } else {
            Text("Go there")
        }
    }
}
