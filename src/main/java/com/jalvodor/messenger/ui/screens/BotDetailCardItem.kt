/*
 * Wraps the bot test-message section in a rounded Card so it can be placed as a lazy list item,
 * passing the view model and state holder straight through.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel

class BotDetailCardItem(
    private val viewModel: BotPortalViewModel,
    private val detailState: State<BotPortalViewModel.BotDetailState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(shape = RoundedCornerShape(12.dp)) {
            // Card's content lambda has a ColumnScope receiver, which BotDetailCardContent.Content
            // requires.
            val content = BotDetailCardContent(viewModel, detailState)
            with(content) {
                Content()
            }
        }
    }

}
