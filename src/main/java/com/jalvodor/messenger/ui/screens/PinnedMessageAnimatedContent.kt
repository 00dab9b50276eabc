/*
 * Shows a tappable banner for the pinned message above the chat list, and scrolls that list to the
 * message when the banner is tapped. The class holds Compose State objects rather than plain
 * values. The pin is read during composition, so the banner redraws or disappears as the pin
 * changes. The message list is read only inside the click handler, so each tap searches the list
 * as it is at that moment. The caller's coroutine scope runs the scroll animation, which is a
 * suspend call that a click handler cannot make directly.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.ui.components.LinkifyText
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.util.MessageSanitizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val PinnedMessageHorizontalPadding = 12.dp

private val PinnedMessageVerticalPadding = 8.dp

/**
 * A low alpha on OSHIPurple gives the banner a faint tint, while the bar, pin icon and label use
 * the full colour.
 */
private val PinnedMessageBackgroundAlpha = 0.08f

private val PinnedMessageIndicatorWidth = 3.dp

private val PinnedMessageIndicatorHeight = 32.dp

private val PinnedMessageIndicatorCornerRadius = 1.5.dp

private val PinnedMessageIconSize = 16.dp

private val PinnedMessageIconSpacerWidth = 8.dp

/**
 * With weight 1f, the text column takes all the width left after the fixed-size bar, icons and
 * spacers, which pushes the arrow icon to the right edge.
 */
private val PinnedMessageTextWeight = 1f

private val PinnedMessageArrowIconSize = 18.dp

private val PinnedMessageArrowAlpha = 0.5f

private val PinnedMessagePreviewAlpha = 0.7f

private val PinnedMessagePreviewMaxLines = 1

private val PinnedMessagePreviewMaxChars = 60

/**
 * Each constructor argument is a reference that the caller keeps updating; one instance can
 * therefore be invoked across recompositions without being rebuilt when messages arrive or the pin
 * changes.
 */
class PinnedMessageAnimatedContent(
    private val pinnedMessage: State<Message?>,
    private val messages: State<List<Message>>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Reading the value here subscribes this composable to the pin state; when it becomes
        // null, nothing at all is emitted, so no empty banner space is left.
        val pinMsg = pinnedMessage.value
        if (pinMsg != null) {
            val backgroundColor = OSHIPurple.copy(alpha = PinnedMessageBackgroundAlpha)
            // The click handler finds the pin by id, not by equality, so an edited copy of the
            // message still matches. If the pin is not in the loaded list, indexOfFirst returns -1
            // and the tap does nothing; if it is the third message, index 2 is scrolled to.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = {
                    val targetIndex = messages.value.indexOfFirst { it.id == pinMsg.id }
                    if (targetIndex >= 0) {
                        // Because the launch uses the caller's scope, cancelling that scope also
                        // stops a scroll that is in progress.
                        coroutineScope.launch {
                            // The position in messages is used directly as the lazy list item
                            // index, so it lands on the pin only where the list shows one item per
                            // message in the same order.
                            listState.animateScrollToItem(targetIndex)
                        }
                    }
                }),
                color = backgroundColor,
                content = {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            horizontal = PinnedMessageHorizontalPadding,
                            vertical = PinnedMessageVerticalPadding,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Pin indicator bar
                        Box(
                            modifier = Modifier.width(PinnedMessageIndicatorWidth)
                                .height(PinnedMessageIndicatorHeight)
                                .clip(RoundedCornerShape(PinnedMessageIndicatorCornerRadius))
                                .background(OSHIPurple),
                        )
                        // This gap and the next one share the same width constant, so changing it
                        // moves both the pin icon and the text.
                        Spacer(modifier = Modifier.width(PinnedMessageIconSpacerWidth))
                        // The icon has no content description because the label beside it already
                        // names the banner.
                        Icon(
                            Icons.Default.PushPin,
                            contentDescription = null,
                            modifier = Modifier.size(PinnedMessageIconSize),
                            tint = OSHIPurple,
                        )
                        // This gap separates the pin icon from the text column.
                        Spacer(modifier = Modifier.width(PinnedMessageIconSpacerWidth))
                        Column(modifier = Modifier.weight(PinnedMessageTextWeight)) {
                            Text(
                                text = stringResource(R.string.chat_pinned_message),
                                color = OSHIPurple,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The sanitized text is cut to 60 characters before linkifying, so a
                            // link near the end may be split and only its first part detected. The
                            // single-line ellipsis below still applies if the cut text is too
                            // wide. An edited pin shows its edited text; one deleted for everyone
                            // shows only that it was deleted, as its bubble does.
                            val pinPreview = if (pinMsg.isDeletedForEveryone) stringResource(R.string.chat_message_deleted) else
                                MessageSanitizer.sanitizeForDisplay(pinMsg.editedContent ?: pinMsg.content)
                                    .take(PinnedMessagePreviewMaxChars)
                            // Single-line ellipsis still applies to the cut preview when it is
                            // wider than the space left beside the icons.
                            LinkifyText(
                                text = pinPreview,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = PinnedMessagePreviewAlpha),
                                maxLines = PinnedMessagePreviewMaxLines,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The half-transparent arrow hints that the whole banner is tappable; it
                        // has no click handler of its own.
                        Icon(
                            Icons.Default.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(PinnedMessageArrowIconSize),
                            tint = OSHIPurple.copy(alpha = PinnedMessageArrowAlpha),
                        )
                    }
                },
            )
        }
    }
}
