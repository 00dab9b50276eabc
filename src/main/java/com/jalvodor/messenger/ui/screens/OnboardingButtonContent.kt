/*
 * Renders the inside of the onboarding action button from two Compose states, which it reads but
 * never writes. While isCreatingIdentity is true, it shows a small spinner and a creating label.
 * Otherwise, the label and icon depend on currentPage. Reading .value here means the button
 * recomposes whenever either state changes.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R

// Content of the onboarding button: a spinner while the identity is created, otherwise next / create.
@Composable
internal fun RowScope.OnboardingButtonContent(
    isCreatingIdentity: State<Boolean>,
    currentPage: MutableState<Int>
) {
                            // The creating branch wins, so the page number is ignored while
                            // identity creation runs.
                            if (isCreatingIdentity.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(stringResource(R.string.onboarding_creating))
                            } else {
                                // The label and the icon share the same threshold of 2. Page 1
                                // gives next with an arrow, and page 2 or above gives create with
                                // a check, so changing one condition alone would mismatch them.
                                Text(
                                    if (currentPage.value < 2) stringResource(R.string.onboarding_next)
                                    else stringResource(R.string.onboarding_create_identity)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // A null contentDescription leaves the icon unannounced, so only
                                // the Text beside it carries meaning.
                                Icon(
                                    if (currentPage.value < 2) Icons.Default.ArrowForward
                                    else Icons.Default.Check,
                                    contentDescription = null
                                )
                            }
}
