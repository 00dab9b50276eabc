/*
 * Renders a full-width tinted strip of tappable link icons for one conversation, sliding in and
 * out as the set of visible links changes. Four state flows from ProfileLinksManager are collected
 * only so that their changes re-run getVisibleLinks for the conversation key, and the bar's
 * content comes solely from that call's result. Tapping an icon turns its URL into an absolute one
 * and fires an ACTION_VIEW intent, while the arrow button calls hideLinksFor with the same key.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.ui.theme.OSHIPurple

/**
 * Shrinking collapsible pinned bar showing filled profile link icons for the conversation contact.
 * Tapping an icon opens the link. Tapping the collapse arrow hides links for this conversation.
 */
@Composable
fun ProfileLinksPinnedBar(
    profileLinksManager: ProfileLinksManager,
    conversationKey: String
) {
    // None of these collected values is read except as a remember key, so a new emission from any
    // of the four flows is what forces the link list to be recomputed.
    val linksVersion by profileLinksManager.linksVersion.collectAsState()
    val contactLinks by profileLinksManager.contactLinks.collectAsState()
    val contactLinksVisible by profileLinksManager.contactLinksVisible.collectAsState()
    val hiddenByMe by profileLinksManager.hiddenByMe.collectAsState()

    // Recomputes only when a key changes, so if getVisibleLinks depends on manager state outside
    // these flows, that change shows up only after some key also changes.
    val visibleLinks = remember(linksVersion, contactLinks, contactLinksVisible, hiddenByMe, conversationKey) {
        profileLinksManager.getVisibleLinks(conversationKey)
    }

    val context = LocalContext.current

    // Shown only when a result exists and reports at least one link, so null and empty results
    // both collapse the bar with a shrink plus fade.
    AnimatedVisibility(
        visible = visibleLinks != null && visibleLinks.hasAnyLink,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
        // AnimatedVisibility keeps composing its content while the exit animation runs, so this
        // check also covers a result that turned null mid-shrink, and it lets the compiler treat
        // visibleLinks as non-null below.
        if (visibleLinks != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(0.dp),
                color = OSHIPurple.copy(alpha = 0.06f)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Filled link icons
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Each entry is destructured into a link type, whose icon text is drawn,
                        // and its URL; a 16 dp gap goes between neighbours but not before the
                        // first.
                        visibleLinks.filledLinks.forEachIndexed { index, (type, url) ->
                            if (index > 0) Spacer(Modifier.width(16.dp))
                            // The click lambda is remembered per url and context, so clickable
                            // gets the same instance across recompositions until either key
                            // changes.
                            Text(
                                text = type.icon,
                                modifier = Modifier
                                    .clickable(onClick = remember(url, context) {
                                        {
                                            try {
                                                val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                                                    url
                                                } else {
                                                    "https://$url"
                                                }
                                                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(fullUrl))
                                                // If no installed app handles the URI, startActivity
                                                // throws ActivityNotFoundException, which the catch
                                                // below swallows, so the tap has no visible effect.
                                                context.startActivity(intent)
                                            } catch (_: Exception) {
                                                // Failures to open the link are silently ignored
                                            }
                                        }
                                    })
                                    .padding(4.dp),
                                fontSize = 22.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // Collapse/hide arrow
                    val onHide = remember(profileLinksManager, conversationKey) {
                        {
                            // The bar hides only if this call changes one of the four collected
                            // flows, since that is what re-runs getVisibleLinks and flips the
                            // visibility condition.
                            profileLinksManager.hideLinksFor(conversationKey)
                        }
                    }
                    // The 28 dp button keeps the arrow compact at the end of the row, while the
                    // icon group takes the remaining width through weight(1f).
                    IconButton(
                        onClick = onHide,
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowUp,
                            contentDescription = "Hide links",
                            tint = OSHIPurple,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}
