/*
 * Draws the "post as bot" test section of a bot detail card as a padded column with a heading, a
 * hint, a text field and a send button. The field's text and the button's enabled flag are read
 * from the shared BotDetailState holder. Edits and clicks go back through the view model. Reading
 * state.value during composition makes Compose redraw when the view model publishes a new state.
 * Content extends ColumnScope, so it can only be called inside a Column-scoped lambda such as a
 * Card body.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel

class BotDetailCardContent(
    private val model: BotPortalViewModel,
    private val state: State<BotPortalViewModel.BotDetailState>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.bot_detail_post_as_bot),
                fontWeight = FontWeight.SemiBold, fontSize = 16.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.bot_detail_send_test_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
            )
            Spacer(Modifier.height(8.dp))
            // The field shows only what the state holds. Each keystroke goes to updateTestMessage,
            // and the text appears once the new state is read back.
            OutlinedTextField(
                value = state.value.testMessage,
                onValueChange = { model.updateTestMessage(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.bot_detail_test_message_hint)) },
                maxLines = 3,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(8.dp))
            // The button is disabled while the message is blank or whitespace-only, for example "
            // ", and also while isSending is true. This blocks sending empty text or starting a
            // second send before the first finishes.
            Button(
                onClick = { model.sendTestMessage() },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.value.testMessage.isNotBlank() && !state.value.isSending,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5616EC))
            ) {
                // The label is built from the same state holder, so it recomposes with it.
                val content = BotDetailSendLabel(state)
                with(content) {
                    Content()
                }
            }
        }
    }

}
