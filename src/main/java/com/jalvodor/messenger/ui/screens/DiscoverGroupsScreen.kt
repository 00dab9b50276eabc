/*
 * Lists the public groups in the view model's discoveredGroups flow and lets the user join one.
 * The screen keeps one piece of local state: the id of the group being joined. DiscoverJoinAction
 * sets that id, asks the view model to join, and then navigates with the group's id. Each card
 * reads the id to disable its own join button. An empty list shows a centered message instead of
 * the LazyColumn.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.ui.viewmodel.GroupsViewModel

/**
 * Public groups that peers announce over the mesh; joining one opens its chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverGroupsScreen(
    onBack: () -> Unit,
    onGroupCreated: (String) -> Unit,
    viewModel: GroupsViewModel = hiltViewModel()
) {
    val discoveredGroups by viewModel.discoveredGroups.collectAsState()
    // This uses plain remember, so the id survives recomposition but returns to null when the
    // screen leaves composition or the activity is recreated.
    val joiningGroupId = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.groups_discover)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a11y_go_back_button))
                    }
                }
            )
        }
    ) { padding ->
        if (discoveredGroups.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.groups_discover_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are addressed by their index into discoveredGroups, with groupId as the
                // key. Two entries with the same id would make LazyColumn throw.
                items(
                    count = discoveredGroups.size,
                    key = DiscoverItemsKeyLambda({ it.groupId }, discoveredGroups),
                    contentType = DiscoverItemsContentTypeLambda(DiscoverItemsDefaultKey, discoveredGroups)
                ) { index ->
                    DiscoverItemsContent(discoveredGroups, viewModel, onGroupCreated, joiningGroupId)(this, index)
                }
            }
        }
    }
}

/** Joins [discovered], marking it as the group being joined, and opens its chat. */
internal class DiscoverJoinAction(
    private val discovered: GroupManager.DiscoveredGroup,
    private val viewModel: GroupsViewModel,
    private val onGroupJoined: (String) -> Unit,
    private val joiningGroupIdDelegate: MutableState<String?>,
) : () -> Unit {
    /**
     * Order matters here. The joining id is set first so the card's button is disabled before the
     * join starts. The caller gets the id to open the chat as soon as joinDiscoveredGroup returns.
     */
    override fun invoke() {
        joiningGroupIdDelegate.value = discovered.groupId
        viewModel.joinDiscoveredGroup(discovered)
        onGroupJoined(discovered.groupId)
    }
}

/** A discovered public group: avatar, name, member count and a join button. */
@Composable
internal fun DiscoveredGroupCard(group: GroupManager.DiscoveredGroup, isJoining: Boolean, onJoinClick: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).background(GroupBrandColor.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                // A group without an avatar uses the first entry of AVATAR_OPTIONS.
                Text(group.avatar ?: GroupsViewModel.AVATAR_OPTIONS.first(), fontSize = 22.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(group.groupName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(stringResource(R.string.groups_member_count, group.memberCount), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Button(
                onClick = onJoinClick,
                enabled = !isJoining,
                colors = ButtonDefaults.buttonColors(containerColor = GroupBrandColor)
            ) {
                // The label comes from DiscoveredGroupCardButtonContent for the current joining
                // state and is invoked with the button's RowScope.
                DiscoveredGroupCardButtonContent(isJoining)(this)
            }
        }
    }
}
