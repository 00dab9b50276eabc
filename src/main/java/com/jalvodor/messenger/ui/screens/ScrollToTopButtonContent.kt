/*
 * Draws a small round purple floating action button with a down-arrow icon. Clicking it starts a
 * coroutine in the supplied scope that animates the supplied list to index 0. It has the
 * composable function type that takes an AnimatedVisibilityScope, so it can serve as animated
 * content.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.ui.theme.OSHIPurple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToTopButtonContent(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedVisibilityScope) {
        // Animates the message list back to its first item.
        val onClick =
            androidx.compose.runtime.remember(coroutineScope, listState) {
                {
                    // launch returns at once, and the scroll runs inside the coroutine, so it
                    // stops if the scope is cancelled.
                    coroutineScope.launch { listState.animateScrollToItem(0) }
                    // Ending with Unit makes the lambda return Unit instead of the Job from
                    // launch, which matches the onClick type.
                    Unit
                }
            }
        androidx.compose.material3.FloatingActionButton(
            onClick = onClick,
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            containerColor = OSHIPurple,
            contentColor = Color.White,
            content = { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
        )
    }
}
