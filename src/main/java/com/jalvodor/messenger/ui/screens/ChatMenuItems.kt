/*
 * Holds small building blocks for the chat menus and the top bar. The label and icon factories
 * return composable lambdas that capture a string resource, an icon or a State, so a menu item can
 * take them as slots. The block pair reads the same State<Boolean> each time it composes, so its
 * label and icon always switch together. The top-bar icon functions draw Material icons with
 * localized content descriptions.
 */
package com.jalvodor.messenger.ui.screens

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R

/** Icons the chat screens name by role. */
internal enum class OshiIcon(val vector: ImageVector) {
    /**
     * Close is the only role defined, and its vector is the Material close icon.
     */
    Close(Icons.Default.Close)
}

/** Text slot of a chat menu item. */
internal fun ChatMenuLabel(@StringRes label: Int): @Composable () -> Unit = { Text(stringResource(label)) }

/** Leading-icon slot of a chat menu item. */
internal fun ChatMenuIcon(icon: ImageVector): @Composable () -> Unit = { Icon(icon, contentDescription = null) }

/** Text slot of the block item: "Unblock" while the contact is blocked, "Block" otherwise. */
internal fun BlockMenuLabel(isContactBlocked: State<Boolean>): @Composable () -> Unit = {
    Text(stringResource(if (isContactBlocked.value) R.string.chat_menu_unblock else R.string.chat_menu_block))
}

/** Icon slot of the block item, following the same state as its label. */
internal fun BlockMenuIcon(isContactBlocked: State<Boolean>): @Composable () -> Unit = {
    Icon(if (isContactBlocked.value) Icons.Default.CheckCircle else Icons.Default.Block, contentDescription = null)
}

/**
 * The menu slot icons sit next to their text and have null descriptions. These icons give screen
 * readers a localized description instead.
 */
@Composable
internal fun mapIcon() = Icon(Icons.Default.Map, contentDescription = stringResource(R.string.chat_action_map))

@Composable
internal fun aiChatIcon() = Icon(Icons.Default.AutoAwesome, contentDescription = stringResource(R.string.chat_action_ai))

@Composable
internal fun callIcon() = Icon(Icons.Default.Call, contentDescription = stringResource(R.string.chat_action_call))

@Composable
internal fun videoCallIcon() = Icon(Icons.Default.Videocam, contentDescription = stringResource(R.string.chat_action_video_call))

@Composable
internal fun moreIcon() = Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.chat_action_more))
