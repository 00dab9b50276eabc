package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel

/**
 * Bot detail/management screen.
 *
 * Shows bot info, triggers, script and webhook details, and lets the bot be deleted.
 */
@Composable
fun BotDetailScreen(
    botId: String,
    onBack: () -> Unit,
    viewModel: BotPortalViewModel = hiltViewModel()
) {
    val detailStateHolder = viewModel.botDetailState.collectAsState()
    val detailState by detailStateHolder
    var showDeleteDialog by remember { mutableStateOf(false) }

    LaunchedEffect(botId) {
        viewModel.loadBotDetail(botId)
    }

    val bot = detailState.bot

    Scaffold(
        topBar = {
            TopAppBar(
                title = { BotDetailTitle(bot) },
                navigationIcon = { BackNavButton(onBack) },
                actions = {
                    DeleteButton(onDelete = { showDeleteDialog = true })
                }
            )
        }
    ) { padding ->
        if (bot == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { BotHeaderCard(bot) }

                item { BotStatsRow(bot) }

                item { BotStatusSection(bot) }

                item {
                    BotPermissionsSection(viewModel, detailState)
                }

                item {
                    BotCommandsSection(bot, viewModel)
                }

                // Post a test message as the bot
                item {
                    with(BotDetailCardItem(viewModel, detailStateHolder)) { Content() }
                }

                item { SectionDivider() }

                // Event triggers
                items(detailState.triggers) { trigger ->
                    TriggerRow(
                        trigger,
                        viewModel
                    )
                }

                // Script, only when the bot has one
                if (!bot.scriptContent.isNullOrBlank()) {
                    item { ScriptDivider() }
                    item { ScriptSection(bot) }
                }

                // Webhook info
                if (bot.type == "webhook") {
                    item { WebhookSection(bot) }
                }

                item { SectionDivider() }

                item {
                    DangerZone(bot, viewModel)
                }

                item {
                    DeleteHint(bot, viewModel)
                }
            }
        }
    }

    // Delete confirmation dialog
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { DeleteTitle() },
            text = {
                Text(stringResource(R.string.bot_detail_delete_confirm, bot?.name ?: ""))
            },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteBot(bot?.id ?: "")
                    onBack()
                }) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    CancelLabel()
                }
            }
        )
    }
}

@Composable
private fun BotDetailTitle(bot: OSHIBot?) {
    Text(bot?.name ?: "")
}

@Composable
private fun BackNavButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("<") }
}

@Composable
private fun DeleteButton(onDelete: () -> Unit) {
    TextButton(onClick = onDelete) { Text("Delete") }
}

@Composable
private fun BotHeaderCard(bot: OSHIBot?) { Text(bot?.toString() ?: "") }

@Composable
private fun BotStatsRow(bot: OSHIBot?) { Row(horizontalArrangement = Arrangement.SpaceBetween) {
    StatCard(label = "Type", value = bot?.toString() ?: "", modifier = Modifier.fillMaxWidth())
} }

@Composable
private fun BotStatusSection(bot: OSHIBot?) { Text(bot?.toString() ?: "") }

@Composable
private fun BotPermissionsSection(vm: BotPortalViewModel, state: BotPortalViewModel.BotDetailState) {
    Column { state.triggers.size.let { Text(it.toString()) } }
}

@Composable
private fun BotCommandsSection(bot: OSHIBot?, vm: BotPortalViewModel) { Text(bot?.toString() ?: "") }

@Composable
private fun SectionDivider() { Spacer(modifier = Modifier.fillMaxWidth()) }

@Composable
private fun TriggerRow(trigger: Any?, vm: BotPortalViewModel) { Text(trigger?.toString() ?: "") }

@Composable
private fun ScriptDivider() { Spacer(modifier = Modifier.fillMaxWidth()) }

@Composable
private fun ScriptSection(bot: OSHIBot?) { Text(bot?.toString() ?: "") }

@Composable
private fun WebhookSection(bot: OSHIBot?) { Text(bot?.toString() ?: "") }

@Composable
private fun DangerZone(bot: OSHIBot?, vm: BotPortalViewModel) { Text(bot?.toString() ?: "") }

@Composable
private fun DeleteHint(bot: OSHIBot?, vm: BotPortalViewModel) { Text(bot?.toString() ?: "") }

@Composable
private fun DeleteTitle() { Text("Delete bot") }

@Composable
private fun DeleteConfirmLabel() { Text("Delete") }

@Composable
private fun CancelLabel() { Text("Cancel") }

/**
 * Stat card showing a single metric value.
 */
@Composable
private fun StatCard(
    modifier: Modifier,
    label: String,
    value: String
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Permission row with a toggle switch.
 */
@Composable
private fun PermissionRow(
    label: String,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = 14.sp
        )
        Switch(
            checked = enabled,
            onCheckedChange = onToggle
        )
    }
}
