package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel

/**
 * Label of the "post as bot" button: a small spinner while the test message is being sent, the
 * send text otherwise.
 */
class BotDetailSendLabel(
    private val state: State<BotPortalViewModel.BotDetailState>,
) {
    @Composable
    fun RowScope.Content() {
        if (state.value.isSending) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.account_bot_send))
        }
    }
}
